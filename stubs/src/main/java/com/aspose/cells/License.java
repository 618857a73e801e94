// Stand-in for com.aspose.cells.License of Aspose.Cells for Java (not served publicly). It cannot
// verify the vendor's signed licence, so it refuses every licence: the caller's check stays in force.
package com.aspose.cells;

import java.io.IOException;
import java.io.InputStream;

public class License {

    public void setLicense(InputStream stream) throws IOException {
        throw new IllegalArgumentException("No valid licence");
    }
}
