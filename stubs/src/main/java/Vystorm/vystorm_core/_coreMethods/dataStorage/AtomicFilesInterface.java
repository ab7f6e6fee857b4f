/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

public abstract class AtomicFilesInterface {
    /** Writes the whole file: a temporary file beside it is moved into place. */
    public abstract void write(Path file, byte[] bytes) throws IOException;
}
