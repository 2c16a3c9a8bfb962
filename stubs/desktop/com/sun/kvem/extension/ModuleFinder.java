package com.sun.kvem.extension;

import com.sun.kvem.environment.Resources;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stand-in for the emulator toolkit's extension module finder: the ExtensionModule classes named
 * in the toolkit setting kvem.extension.modules.
 */
public class ModuleFinder {
    private final ClassLoader loader;

    public ModuleFinder(ClassLoader loader) {
        this.loader = loader;
    }

    public ExtensionModule[] createModules(DefaultExtensionManager manager) {
        List<ExtensionModule> modules = new ArrayList<>();
        String names = Resources.getResources().getProperty("kvem.extension.modules");
        StringTokenizer tkn = new StringTokenizer(names == null ? "" : names);
        while (tkn.hasMoreTokens()) {
            try {
                modules.add((ExtensionModule) Class.forName(tkn.nextToken(), true, loader)
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        return modules.toArray(new ExtensionModule[0]);
    }
}
