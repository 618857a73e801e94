// Stand-in for org.brarimex.filters3.jacob.JacobLoader of the filters library, which is not served.
// It loads the JACOB native COM bridge the way the JACOB jar itself does (system property
// jacob.dll.path or jacob.dll.name, else the library of that name on java.library.path). Where no
// such library exists (any machine without Windows and MS Word), the UnsatisfiedLinkError
// propagates, so the MS Word spell checker reports itself unavailable.
package org.brarimex.filters3.jacob;

import com.jacob.com.LibraryLoader;

public final class JacobLoader {

    private JacobLoader() {
    }

    public static void LoadLib() {
        LibraryLoader.loadJacobLibrary();
    }
}
