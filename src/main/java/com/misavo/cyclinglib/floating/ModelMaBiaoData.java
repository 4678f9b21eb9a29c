/*
 * Plain data holder: seven public fields, zero by default, with no logic.
 */
package com.misavo.cyclinglib.floating;

public class ModelMaBiaoData {
    public long TimeStamp = 0;
    public int  Steps= 0;
    public float Calories=0;
    public float Mileage=0;
    public float StateTime=0;
    public float TotalEnergy=0;
    public float TotalDistance=0;
}
