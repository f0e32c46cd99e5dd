/*
 * Keeps a one-table SQLite record of download URLs, each with an integer state. Every public
 * method opens the database, creating it if needed, runs its statements and then closes it in a
 * finally block, so no connection stays open between calls. Errors are printed rather than thrown,
 * so callers cannot tell whether a write happened.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class DownloadDatabase
{
    /**
     * Both null and empty map to the same value, so the bound url parameter is never null.
     */
    static String nonNullString(String str) {
        if (TextUtils.isEmpty(str))
            return "";
        else
            return str;
    }
    public SQLiteDatabase database = null;

    /**
     * Callers ignore the return value. If opening fails, database keeps its previous value, and
     * the next statement's exception lands in the caller's catch block.
     */
    private boolean openDatabase(Context context) {
        try {
            database = context.openOrCreateDatabase("downloadDb", Context.MODE_MULTI_PROCESS, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS download (url VARCHAR, state  int);");
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    public void saveDownload(Context context, String url, int state)
    {
        try {
            openDatabase(context);

            // Running the delete and insert in one transaction makes the pair atomic, leaving a
            // single row for the url instead of duplicates.
            database.beginTransaction();
            try {
                database.execSQL(" Delete From download Where url= ?", new Object[]{nonNullString(url)});

                // state is concatenated into the SQL text; for example, state 3 yields Values(?,
                // 3).
                database.execSQL(" Insert Into download (url, state)  Values(?, " +state +")", new Object[]{nonNullString(url)});
                database.setTransactionSuccessful();
            }
            finally {
                // endTransaction commits only if setTransactionSuccessful ran, so an exception in
                // either statement rolls both back.
                database.endTransaction();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // database is a shared field, so this closes whatever instance the most recent open
            // produced.
            if (database != null && database.isOpen())
                try {
                    database.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void removeDownload(Context context, String url)
    {
        try {
            openDatabase(context);

            database.execSQL(" Delete From download Where url= ?", new Object[]{nonNullString(url)});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (database != null && database.isOpen())
                try {
                    database.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void clearDownloads(Context context)
    {
        try {
            openDatabase(context);

            database.execSQL(" Delete From download");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (database != null && database.isOpen())
                try {
                    database.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
