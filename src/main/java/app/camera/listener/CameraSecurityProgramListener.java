/*
 * Signals the start of the security check before an image is handed out, and passes the updated,
 * non-null list of security programs.
 */
package app.camera.listener;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

public interface CameraSecurityProgramListener extends AnalyticsWrapper {

    /**
     * 抛出图像前的安全检查
     */
    void onSecurityStart();

    /**
     * SecurityProgram更新时候调用
     */
    void onSecurityProgramsUpdated(@NonNull List<MTCamera.SecurityProgram> securityProgramList);
}
