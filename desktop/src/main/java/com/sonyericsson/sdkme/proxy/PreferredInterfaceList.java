package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.StringUtil;

/**
 * Defines an object that contains a list of preferred interfaces.
 */
public abstract class PreferredInterfaceList {

    /**
     * Get preferred interfaces as array of Strings
     */
     public abstract String[] getPreferredInterfaces();

     /**
      * @return the current prefered interfaces as a comma separated string
      */
     public String getPreferredInterfacesAsString() {
         // Joined with a comma and a space, so COM1 and COM2 give "COM1, COM2".
         return StringUtil.arrayToDelimited(getPreferredInterfaces(), ", ");
     }
    

}
