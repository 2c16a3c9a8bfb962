package com.sonyericsson.sdkme.proxy;

import java.util.Comparator;

/**
 * Orders port names: USB first, then Bluetooth, names starting "moses", names starting "com", then
 * everything else. Only Strings are accepted; other objects fail the cast.
 */
final class NaturalOrderComparator implements Comparator
{
    /**
     * Compares non-digit prefixes, then the numeric value of the digits that follow, then recurses
     * on the rest. So "COM2" sorts before "COM10", unlike plain compareTo. "COM01" and "COM1"
     * compare equal. A digit run beyond int range makes parseInt throw NumberFormatException.
     */
    private int compareNumericSuffix(String s1, String s2)
    {
        String prefix1 = getNonDigitPrefix(s1);
        String prefix2 = getNonDigitPrefix(s2);

        if (prefix1.equals(prefix2))
        {
            String suffix1 = s1.substring(prefix1.length());
            String suffix2 = s2.substring(prefix2.length());

            String number1Str = getDigitPrefix(suffix1);
            String number2Str = getDigitPrefix(suffix2);

            // -1 marks "no digits", so with equal prefixes "COM" sorts before "COM1".
            int n1 = number1Str.equals("") ? -1 : Integer.parseInt(number1Str);
            int n2 = number2Str.equals("") ? -1 : Integer.parseInt(number2Str);

            if (n1 == n2)
            {
                // Both names ended after the shared prefix, so they are equal.
                if (n1 == -1)
                {
                    return 0;
                }

                return compareNumericSuffix(suffix1.substring(number1Str.length()),
                        suffix2.substring(number2Str.length()));
            }
            else
            {
                if (n1 < n2)
                    return -1;
                else
                    return 1;
            }
        }
        else
            return prefix1.compareTo(prefix2);
    }
    
    /**
     * Returns the leading non-digit run; this is the whole string if it has no digits.
     */
    private static String getNonDigitPrefix(String s)
    {
        int i;
        for (i = 0; i < s.length() && !Character.isDigit(s.charAt(i)); ++i)
        {
            // empty body
        }
        return s.substring(0, i);
    }

    private static String getDigitPrefix(String s)
    {
        int i;
        for (i = 0; i < s.length() && Character.isDigit(s.charAt(i)); ++i)
        {
            // empty body
        }
        return s.substring(0, i);
    }
    
    @Override
    public final int compare(Object obj1, Object obj2)
    {
        String s1 = (String) obj1;
        String s2 = (String) obj2;
        
        // Lower case is used only to pick the category; order within a category uses the original
        // case.
        String lower1 = s1.toLowerCase();
        String lower2 = s2.toLowerCase();
        
        boolean s1HasUsb, s1HasBt, s1HasMoses, s1HasCom;
        s1HasUsb = lower1.contains("usb");
        // Categories are exclusive in priority order. A name containing both "usb" and "bluetooth"
        // counts as USB. USB and Bluetooth match anywhere in the name, moses and com only at the
        // start.
        s1HasBt = !s1HasUsb && lower1.contains("bluetooth");
        s1HasMoses = !s1HasUsb && !s1HasBt && lower1.startsWith("moses");
        s1HasCom = !s1HasUsb && !s1HasBt && !s1HasMoses && lower1.startsWith("com");
        
        boolean s2HasUsb, s2HasBt, s2HasMoses, s2HasCom;
        s2HasUsb = lower2.contains("usb");
        s2HasBt = !s2HasUsb && lower2.contains("bluetooth");
        s2HasMoses = !s2HasUsb && !s2HasBt && lower2.startsWith("moses");
        s2HasCom = !s2HasUsb && !s2HasBt && !s2HasMoses && lower2.startsWith("com");
        
        // Initial priority:
        //   1st: USB
        //   2nd: Bluetooth
        //   3rd: Moses
        //   4th: COM
        //   5th: Alphabetic order
        
        if (s1HasUsb)
        {
            if (s2HasUsb)
            {
                // Plain compareTo here, so "usb10" sorts before "usb2".
                return s1.compareTo(s2);
            }
            
            // USB ports come before any other port.
            return -1;
        }
        
        // The first port is not USB, so a USB second port comes first.
        if (s2HasUsb)
        {
            return 1;
        }
        
        if (s1HasBt)
        {
            if (s2HasBt)
            {
                return s1.compareTo(s2);
            }
            
            // Bluetooth is higher priority than Moses and COM ports.
            return -1;
        }
        
        // The first port is not Bluetooth, so a Bluetooth second port comes first.
        if (s2HasBt)
        {
            return 1;
        }
        
        if (s1HasMoses)
        {
            if (s2HasMoses)
            {
            	return compareNumericSuffix(s1, s2);
            }
            
            // Moses is higher priority than COM ports.
            return -1;
        }
        
        // The first port is not Moses, so a Moses second port comes first.
        if (s2HasMoses)
        {
            return 1;
        }
        
        if (s1HasCom)
        {
            if (s2HasCom)
            {
            	return compareNumericSuffix(s1, s2);
            }
            
            // COM ports come before all remaining ports.
            return -1;
        }
        
        // The first port is not COM, so a COM second port comes first.
        if (s2HasCom)
        {
            return 1;
        }
        
        return s1.compareTo(s2);
    }
}
