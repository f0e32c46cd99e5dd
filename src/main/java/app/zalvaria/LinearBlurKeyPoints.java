/*
 * Finds where four lines crossing a linear blur band meet the edges of a width by height image and
 * writes two endpoints per line into rectsX and rectsY. Each line runs through a point placed
 * along the direction (sin angle, cos angle) from the center, at offsets -radius2, -radius1,
 * +radius1 and +radius2. The angle is then reduced to the range 0 to pi, and its range chooses
 * which image edges clip each line.
 */
package app.zalvaria;

import com.renvozo.debug.Logger;

public class LinearBlurKeyPoints {

    /**
     * 计算线性blur区域的边界线与图片边缘的交点
     *
     * @param rectsX 输出：交点的X坐标
     * @param rectsY 输出：交点的Y坐标
     * @param centerX 光环中心点X坐标
     * @param centerY 光环中心点Y坐标
     * @param angle 线性blur的角度
     * @param radius1 内圆半径
     * @param radius2 外圆半径
     * @param width 图片宽
     * @param height 图片高
     * @return 总是返回true
     */
    public static boolean computeLinearBlurPoints(float[] rectsX, float[] rectsY, float centerX, float centerY,
                                                  float angle, float radius1, float radius2,
                                                  int width, int height) {
        // Any exception, such as output arrays shorter than 8, is logged and leaves the outputs
        // partly written. The method returns true either way.
        try {
            //线性blur区域的四个含圆半径的点的位置
            float pointsOfLinearRing[][] = new float[4][2];
            // Offsets use the angle as passed in, before normalisation. Point 0 is farthest on the
            // negative side and point 3 farthest on the positive side.
            pointsOfLinearRing[0][0] = centerX - (float) (radius2 * Math.sin(angle));
            pointsOfLinearRing[0][1] = centerY - (float) (radius2 * Math.cos(angle));

            pointsOfLinearRing[1][0] = centerX - (float) (radius1 * Math.sin(angle));
            pointsOfLinearRing[1][1] = centerY - (float) (radius1 * Math.cos(angle));

            pointsOfLinearRing[2][0] = centerX + (float) (radius1 * Math.sin(angle));
            pointsOfLinearRing[2][1] = centerY + (float) (radius1 * Math.cos(angle));

            pointsOfLinearRing[3][0] = centerX + (float) (radius2 * Math.sin(angle));
            pointsOfLinearRing[3][1] = centerY + (float) (radius2 * Math.cos(angle));
            //修正角度时刻在0到pai之间
            while (angle < 0) {
                // Shifting by pi keeps every line's slope the same, so only the branch choice uses
                // the reduced value; for example, -pi/4 becomes 3pi/4.
                angle += Math.PI;
            }

            while (angle > Math.PI) {
                angle -= Math.PI;
            }
            //角度等于0度的情况
            if (angle == 0) {
                // Only an exact zero angle reaches this branch. Each line is horizontal at its
                // point's y and runs from x=0 to x=width.
                for (int i = 0; i < 4; i++) {
                    rectsX[2 * i] = 0.0f;
                    rectsY[2 * i] = pointsOfLinearRing[i][1];

                    rectsX[2 * i + 1] = width;
                    rectsY[2 * i + 1] = pointsOfLinearRing[i][1];
                }
                return true;
            }
            //角度为0到90度的情况
            if (angle > 0 && angle < Math.PI / 2) {
                // In this branch each line has slope -k. The left end is y = py + k*px at x=0,
                // clipped to y=height. The right end is y = py - k*(width - px) at x=width,
                // clipped to y=0. For example, with k=1, width=height=100 and point (20,30), the
                // left end is (0,50); the right end would have y=-50, so it becomes (50,0).
                double k = Math.tan(angle);
                for (int i = 0; i < 4; i++) {
                    if (k * pointsOfLinearRing[i][0] <= height - pointsOfLinearRing[i][1]) {
                        rectsX[2 * i] = 0.0f;
                        rectsY[2 * i] = (float) (k * pointsOfLinearRing[i][0] + pointsOfLinearRing[i][1]);
                    } else {
                        rectsX[2 * i] = (float) (pointsOfLinearRing[i][0] - (height - pointsOfLinearRing[i][1]) / k);
                        rectsY[2 * i] = height;
                    }

                    if (k * (width - pointsOfLinearRing[i][0]) <= pointsOfLinearRing[i][1]) {
                        rectsX[2 * i + 1] = width;
                        rectsY[2 * i + 1] = (float) (pointsOfLinearRing[i][1] - k * (width - pointsOfLinearRing[i][0]));
                    } else {
                        rectsX[2 * i + 1] = (float) (pointsOfLinearRing[i][0] + pointsOfLinearRing[i][1] / k);
                        rectsY[2 * i + 1] = 0.0f;
                    }
                }
                return true;
            }

            //角度为90度的情况
            if (-0.01f < angle - Math.PI / 2 && angle - Math.PI / 2 < 0.01f) {
                // This branch takes vertical lines within 0.01 radian of pi/2, since angles just
                // below pi/2 were handled above. Each line runs from (px,0) to (px,height).
                for (int i = 0; i < 4; i++) {
                    rectsX[2 * i + 1] = pointsOfLinearRing[i][0];
                    rectsY[2 * i + 1] = height;

                    rectsX[2 * i] = pointsOfLinearRing[i][0];
                    rectsY[2 * i] = 0.0f;
                }
                return true;
            }

            //角度为90到180度的情况
            if (angle > Math.PI / 2 && angle < Math.PI) {
                // Here k = -tan(angle) is positive, so lines rise as y = py + k*(x - px). Point i
                // is written into slots 6-2i and 7-2i, which reverses the point order. The left
                // end is clipped to y=0 and the right end to y=height.
                double k = -1.0f * Math.tan(angle);
                for (int i = 0; i < 4; i++) {
                    if (k * pointsOfLinearRing[i][0] <= pointsOfLinearRing[i][1]) {
                        rectsX[6 - 2 * i] = 0.0f;
                        rectsY[6 - 2 * i] = (float) (pointsOfLinearRing[i][1] - k * (pointsOfLinearRing[i][0]));
                    } else {
                        rectsX[6 - 2 * i] = (float) (pointsOfLinearRing[i][0] - pointsOfLinearRing[i][1] / k);
                        rectsY[6 - 2 * i] = 0.0f;
                    }

                    if ((width - pointsOfLinearRing[i][0]) * k <= height - pointsOfLinearRing[i][1]) {
                        rectsX[8 - 2 * i - 1] = width;
                        rectsY[8 - 2 * i - 1] = (float) (pointsOfLinearRing[i][1] + k * (width - pointsOfLinearRing[i][0]));
                    } else {
                        rectsX[8 - 2 * i - 1] = (float) (pointsOfLinearRing[i][0] + (height - pointsOfLinearRing[i][1]) / k);
                        rectsY[8 - 2 * i - 1] = height;
                    }
                }
                return true;
            }

            //角度为180度的情况
            if (-0.01f < angle - Math.PI && angle - Math.PI < 0.01f) {
                // This branch draws horizontal lines from x=0 to x=width at each point's y, the
                // same as the zero case.
                for (int i = 0; i < 4; i++) {
                    rectsX[2 * i + 1] = width;
                    rectsY[2 * i + 1] = pointsOfLinearRing[i][1];

                    rectsX[2 * i] = 0.0f;
                    rectsY[2 * i] = pointsOfLinearRing[i][1];
                }
                return true;
            }

        } catch (Exception e) {
            Logger.LOGE("CameraBlurRender", "Catch exception when trying to get linear blur key points.");
        }
        // Reached after a logged exception or when no branch matched, for example with a NaN
        // angle, which leaves the outputs untouched.
        return true;
    }

}
