/*
 * Declares a callback that receives the name of the file just rolled.
 */
package log.rollover;

public interface FileRollListener {

    public void onFileRolled(String currentFile);

}
