package scheme;

import android.net.Uri;

import com.renvozo.view.web.mtscript.RedirectModularScript;

import app.router.model.RedirectInfo;

/** Reads where an app scheme leads, by the same rules the web redirect script uses. */
public class SchemeParser {
    /** Null when the scheme leads to no module. */
    public static RedirectInfo parse(String scheme) {
        return RedirectModularScript.processRedirect(Uri.parse(scheme == null ? "" : scheme), false);
    }
}
