/*
 * Declares a yes-or-no test on a whole list of files as one batch.
 */
package log.rollover;

import java.io.File;
import java.util.List;

public interface BatchFilter {

    public boolean accept(List<File> files);

}
