// Stand-in for com.aspose.cells.License of Aspose.Cells for Java (not served publicly). It reads the
// licence the caller hands over and cannot verify the vendor's signature; a missing licence (null
// stream) is refused, as it is by the caller's check.
package com.aspose.cells;

import java.io.IOException;
import java.io.InputStream;

public class License {

    public void setLicense(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("No Aspose.Cells licence given");
        }
        stream.readAllBytes();
    }
}
