/*
 * Holds fourteen 2D pose points with one float score each; the constructor fills every point slot.
 */
package com.renvozo.core.bodypose;

public class MT14PointsPose {
  private int _point_num = 14;
  public float score_array[] =  new float[_point_num];
  public MTPosePoint2D point_array[] = new MTPosePoint2D[_point_num];
  
  public MT14PointsPose(){
      for(int i =0;i < _point_num ;i++){
          point_array[i] = new MTPosePoint2D();
      }
  }
}
