/*
 * Holds a single body-measurement entry and turns its values into numbers and display strings.
 * Weight is kept only in kilograms and girths only in centimetres. Pound, stone and inch values
 * are derived on each call, and setters for other units convert back before storing. Water,
 * muscle, bone and fat are kept as percentages of the weight, so absolute amounts follow the
 * current weight, and absolute setters need a nonzero weight set first. The entry time is kept as
 * seconds since the epoch and is scaled to milliseconds for every date format, while formatting,
 * BMI and colour methods read fields such as pWeightUnit and pHeightInCm from Global.so on each
 * call.
 */
package com.mivotix.ibody.app.Weights;

import android.graphics.Color;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OneWeight {

    private double bmi = 0;
    /**
     * Hip, waist and arm girths are stored in centimetres; the inch getters multiply by
     * Constants.CM_IN_INCH and the inch setters divide by it, so each pair round-trips.
     */
    private double hipincm = 0;
    private double waistincm = 0;
    private String entrycomment;
    private short usernumber = 0;
    private String monthindate;
    private double water = 0;//  water in percent
    private double muscles = 0; //  muscles in percent
    private double bones = 0; //  bones in percent
    private double fat = 0; //  fat in percent
    /**
     * Entry time in seconds since the epoch, possibly fractional; getters multiply by 1000 before
     * formatting, and the Date and Calendar based ones first truncate to whole seconds.
     */
    private double tidate = 0;
    private String art;
    /**
     * Weight in kilograms, the only stored weight; pound and stone values and all absolute
     * composition amounts are computed from it on demand, so changing it later rescales those
     * amounts while the percentages stay fixed.
     */
    private double weightvalue = 0;
    private String myid;
    private double whr = 0;
    private double armincm = 0;
    
    
    public String getMyid(){
    	return this.myid;
    }
    public void setMyid(String myid){
    	this.myid = myid;
    }
    
    public short getUsernumber() {
		return usernumber;
	}
    public void setUsernumber(short usernumber) {
		this.usernumber = usernumber;
	}
    /**
     * Parses myid on each call; a null or non-numeric id, including the null of a freshly built
     * entry, makes parseInt throw NumberFormatException.
     */
    public Integer getMyidAsInteger(){
    	return Integer.parseInt(this.myid);
    }
    
    public String getComment(){
    	return this.entrycomment;
    }
    public void setComment(String comment){
    	this.entrycomment = comment;
    }
    public String getMonthindate(){
    	// Formats the year followed by the full month name in the default locale; the double
    	// millisecond value is boxed as a Number, which DateFormat.format(Object) accepts and
    	// reads as a long.
    	SimpleDateFormat sdf =  new SimpleDateFormat("yyyy MMMM",Locale.getDefault());
    	return sdf.format(this.tidate*1000);
    }
    private double weightvalueinPound = 0;
    
    public String getWeightConverted()
    {
    	String strReturnValue = "";
    	// Returns the empty string when pWeightUnit matches none of the three units.
    	if (Global.so.pWeightUnit == Constants.KG) {
    		strReturnValue = String.format("%.1f kg",this.weightvalue);
		}
		else if (Global.so.pWeightUnit == Constants.POUND) {
			strReturnValue = String.format("%.1f lb",this.getWeightvalueinPound());
		}
		else if (Global.so.pWeightUnit == Constants.STONES) {
			double myDouble = this.getWeightvalueinPound();
			  // Stones are shown as whole stones and leftover pounds, for example 200 lb gives 14
			  // full stones (200/14 = 14.28 truncated) and 200 - 196 = 4 lb, printed as "14:4.0".
			  double fullstones = (int) (myDouble/14);
			  double weightinLB = (myDouble - fullstones*14 );
			  double weightLBpart = weightinLB/10*10;
			  strReturnValue = String.format("%.0f:%.1f",fullstones,weightLBpart);
		}
    	return strReturnValue;
    }
 
  //sets value in KG
  public void setWeightvalueinKG(double weightvalueinKG){
  	this.weightvalue = weightvalueinKG;
  }
  //returns formated value in KG with kg as unit
  public String getWeightvalueinKGWithUnitAsString(){
  	return String.format("%.1f kg",this.weightvalue);
  }
  public double getWeightvalueinKG(){
  	return this.weightvalue;
  }
  //calculates value in Pound
  public double getWeightvalueinPound(){
  	// Derived on every call, nothing is cached; the setter below goes the other way with
  	// Constants.POUND2KG.
  	return this.weightvalue*Constants.KG2POUND;
  }
  //sets the value in Pound, stored in KG
  public void setWeightvalueinPound(double weight){
  	this.weightvalue = weight*Constants.POUND2KG;
  }
  public void setWeightvalueinStones(double weight){
  	// The cast binds to weight before the multiplication, so only the whole stones are multiplied
  	// by 14 and the fraction counts as a fraction of a stone, for example 14.5 gives 196 + 7 = 203
  	// lb before conversion to kg.
  	double fullstonesinPounds = (int) weight * 14;
  	double weightinPounds = fullstonesinPounds + (weight-(int) weight)*14;
  	this.weightvalue = Constants.POUND2KG*weightinPounds;
  }
  /**
   * Absolute fat is weight times percentage, for example 80 kg at 25% gives 20 kg.
   */
  public double getFatAbsoluteinkg(){
      return (this.weightvalue*this.fat/100);
      }
  public double getFatRelativeinProzent(){
      return this.fat;
      }
  public void setFatAbsoluteinkg(double absoluteinkg){
	  // Converts to a percentage of the current weight, so the weight must be set first; 20 kg of
	  // 80 kg stores 25, while a weight of 0 yields an infinite or NaN percentage from double
	  // division.
	  this.fat = (double)(absoluteinkg/this.weightvalue)*100;
      }
  public void setFatRelativeinProzent(double relativeinProzent){
  	this.fat = relativeinProzent;
      }
  /**
   * setFat and setFatRelativeinProzent both store the percentage unchanged; the same holds for the
   * water, muscle and bone pairs.
   */
  public void setFat(double fat){
		this.fat = fat;
	}
  public void setWater(double water){
		this.water = water;
	}
  public void setWaterRelativeinProzent(double w){
  	this.water = w ;
  }
  
  public void setMuscles(double muscles){
	this.muscles = muscles;
  }
  public void setMusclesRelativeinProzent(double m){
  	this.muscles = m ;
  }
  
  public void setBones(double bones){
	this.bones = bones;
  }
  public void setBonesRelativeinProzent(double bones){
  	this.bones = bones ;
  }
  public double getFatAbsoluteinlb(){
	  return (double)(this.getWeightvalueinPound()*this.fat/100);
   }
  public void setFatAbsoluteinlb(double absolute){
	  // Same as the kg version but against the weight in pounds, so the stored value is still a
	  // percentage and the same order rule applies.
	  this.fat = (double)(absolute/this.getWeightvalueinPound())*100;
     }
  /**
   * The water, muscle and bone absolute setters follow the fat pattern: divide by the current
   * weight in the matching unit and store a percentage.
   */
  public void setWaterAbsoluteinkg(double absoluteinkg){
	  this.water = (double)(absoluteinkg/this.weightvalue)*100;
     }
  public double getWaterAbsoluteinlb(){
	  return (double)(this.getWeightvalueinPound()*this.water/100);
   }
  public double getWaterAbsoluteinkg(){
	   return (this.weightvalue*this.water/100);
   }
  public double getWaterRelativeinProzent(){
      return this.water;
      }
  public void setWaterAbsoluteinlb(double absoluteinlb){
	  this.water = (double)(absoluteinlb/this.getWeightvalueinPound())*100;
     }
  public double getMusclesAbsoluteinkg(){
	  return (this.weightvalue*this.muscles/100);
	      }
  public double getMusclesRelativeinProzent(){
	  return this.muscles;
      }
  public void setMusclesAbsoluteinkg(double absoluteinkg){
	  this.muscles = (double)(absoluteinkg/this.weightvalue)*100;
     }
  public double getMusclesAbsoluteinlb(){
	  return (this.getWeightvalueinPound()*this.muscles/100);
   }
  public void setMusclesAbsoluteinlb(double absoluteinlb){
	  this.muscles = (double)(absoluteinlb/this.getWeightvalueinPound())*100;
     }
  
  public double getBonesAbsoluteinkg(){
	  return (this.weightvalue*this.bones/100);
	      }
  public double getBonesRelativeinProzent(){
	  return this.bones;
      }
  public void setBonesAbsoluteinkg(double absoluteinkg){
	  this.bones = (double)(absoluteinkg/this.weightvalue)*100;
     }
  public double getBonesAbsoluteinlb(){
	  return (this.getWeightvalueinPound()*this.bones/100);
   }
  public void setBonesAbsoluteinlb(double absoluteinlb){
	  this.bones = (double)(absoluteinlb/this.getWeightvalueinPound())*100;
     }
  public double getHipinInch(){
      return (this.hipincm * Constants.CM_IN_INCH);
      }
  public double getHipinCM(){
      return this.hipincm;
      }
  public void setHipinCM(double cm){
	this.hipincm = cm;
      }
  public void setHipinInch(double inch){
	 this.hipincm = (double)(inch/ Constants.CM_IN_INCH);
      }
  public double getWaistinInch(){
      return (this.waistincm * Constants.CM_IN_INCH);
      }
  public double getWaistinCM(){
      return this.waistincm;
      }
  public void setWaistinCM(double cm){
	this.waistincm = cm;
      }
  public void setWaistinInch(double inch){
	 this.waistincm = (double)(inch/ Constants.CM_IN_INCH);
    }
  public double getArminInch(){
      return (this.armincm * Constants.CM_IN_INCH);
      }
  public double getArminCM(){
      return this.armincm;
      }
  public void setArminCM(double cm){
	this.armincm = cm;
      }
  public void setArminInch(double inch){
	 this.armincm = (double)(inch/ Constants.CM_IN_INCH);
      }
  public double getLeginInch(){
      return (this.legincm * Constants.CM_IN_INCH);
      }
  public double getLeginCM(){
      return this.legincm;
      }
  public void setLeginCM(double cm){
	this.legincm = cm;
      }
  public void setLeginInch(double inch){
	 this.legincm = (double)(inch/ Constants.CM_IN_INCH);
   }
  public double getBreastinInch(){
      return (this.breastincm * Constants.CM_IN_INCH);
      }
  public double getBreastinCM(){
      return this.breastincm;
      }
  public void setBreastinCM(double cm){
	this.breastincm = cm;
      }
  public void setBreastinInch(double inch){
	 this.breastincm = (double)(inch/ Constants.CM_IN_INCH);
}
  /**
   * Breast and leg girths in centimetres, read by the accessors above; Java lets methods use
   * fields declared later in the class.
   */
  private double breastincm = 0;
  private double legincm = 0;
  private double breastinInch = 0;
  private double leginInch = 0;
  private double hipinInch = 0;
  private double waistinInch = 0;
  private double waterAbsoluteinkg = 0;
  private double musclesAbsoluteinkg = 0;
  private double bonesAbsoluteinkg = 0;
  private double fatAbsoluteinkg = 0;
  private double waterAbsoluteinlb = 0;
  private double musclesAbsoluteinlb = 0;
  private double bonesAbsoluteinlb = 0;
  private double fatAbsoluteinlb = 0;
  private double arminInch = 0;

  
  public double getBmiAsDouble(){
  	// BMI is weight in kg divided twice by the height in cm and scaled by 10000 to turn cm² into
  	// m², for example 80 kg at 180 cm gives 80/180/180*10000 = 24.69; height is read through
  	// intValue, and a height of 0 returns 0 instead of dividing.
  	if (Global.so.pHeightInCm.intValue()!=0) {
			return (double)((this.weightvalue)/Global.so.pHeightInCm.intValue()/Global.so.pHeightInCm.intValue()*10000);
		}
  		else
  		{
  			return 0;
  		}
	  }
	public String getBMIAsString()
    {
    	if (Global.so.pHeightInCm.intValue()!=0) {
			// Same formula as getBmiAsDouble, formatted to one decimal in the default locale, so
			// 24.69 shows as "24.7" and a zero height shows a formatted 0.
			return String.format("%.1f",(double)(this.weightvalue)/Global.so.pHeightInCm.intValue()/Global.so.pHeightInCm.intValue()*10000);
		}
  		else
  		{
  			return String.format("%.1f",(double)0);
  		}
    }
    public double getWHRAsDouble(){
    	// Waist-to-hip ratio, for example 80 cm over 100 cm gives 0.80; without a hip value it
    	// returns 0 rather than an infinite or NaN ratio.
    	if (this.hipincm!=0) {
    		return (double)(this.waistincm / this.hipincm);
    	}
    	else
    	{
    		return 0;
    	}
  	  }
    public String getWHRAsString()
    {
    	if (this.hipincm!=0){
    		return String.format("%.2f", (double)(this.waistincm/this.hipincm ));
    	}
    	else
    	{
    		return String.format("%.2f", (double)( 0));
    	}

    
    }
    /**
     * Colours the ratio green below the lower limit, pale yellow between the limits inclusive and
     * orange above, with limits 0.80 and 0.85 for female and 0.90 and 1.0 for any other gender
     * value; a missing hip gives ratio 0 and so green.
     */
    public int getWHRColorAsInt(){
		if (Global.so.pGender == Constants.GENDER_FEMALE)
		{
			 // The limits are float literals widened to double, so a ratio of exactly 0.80
			 // compares below 0.80f and is green.
			 if ( getWHRAsDouble()<0.80f) return Color.argb(255, 90, 176, 72);
			 else if ( getWHRAsDouble()>=0.80f && getWHRAsDouble()<=0.85f) return Color.argb(255, 255, 255, 135);
			 	 else if ( getWHRAsDouble()>0.85f) return Color.argb(255, 255, 185, 135);
		}
			 
		else
		{
			 if ( getWHRAsDouble()<0.90f) return Color.argb(255, 90, 176, 72);
			 else if ( getWHRAsDouble()>=0.90f && getWHRAsDouble()<=1.0f) return Color.argb(255, 255, 255, 135);
			 	 else if ( getWHRAsDouble()>1.0f) return Color.argb(255, 255, 185, 135);
		} 
		// Reached only when the ratio is NaN, since the three tests in each branch cover every
		// other value; 0 is a fully transparent colour.
		return 0;
	}
  
    /**
     * Picks a normal BMI range and colours the BMI against it: pale yellow below, green inside
     * inclusive, pale yellow above it up to under 30, a red shade from 30 to under 40 and a
     * stronger pink-red from 40.
     */
    public int getBMIColorAsInt(){
    int usercolor = 0;
    // These defaults of 19 to 24 remain for a female user when pBMI_Kind is not BMI_KIND_WHO.
    double minbmi = 19.0;
    double maxbmi = 24.0;
    // In WHO mode ages above 25 use bands: over 25 to 35 gives 20 to 25, over 35 to 45 gives 21 to
    // 26, over 45 to 55 gives 22 to 27, over 55 to 65 gives 23 to 28, and over 65 gives 24 to 29.
    if (Global.so.pBMI_Kind == Constants.BMI_KIND_WHO)
    {
    	// An age of 0 takes the 18.5 to 25 range, while a nonzero age of 25 or less matches no
    	// branch and keeps the 19 to 24 defaults.
    	if (Global.so.getAgeOfUser() != 0 )
    	{
    		if ( Global.so.getAgeOfUser() > 25 )
    		{
    			if ( Global.so.getAgeOfUser() > 25 && Global.so.getAgeOfUser() <= 35 )
    			{
    				 minbmi = 20.0;
    				 maxbmi = 25.0;
    			}
    			else
    			{
    				if ( Global.so.getAgeOfUser() > 35 && Global.so.getAgeOfUser() <= 45 )
        			{
        				 minbmi = 21.0;
        				 maxbmi = 26.0;
        			}
    				else
    				{
    					if ( Global.so.getAgeOfUser() > 45 && Global.so.getAgeOfUser() <= 55 )
            			{
            				 minbmi = 22.0;
            				 maxbmi = 27.0;
            			}
    					else
    					{
    						if ( Global.so.getAgeOfUser() > 55 && Global.so.getAgeOfUser() <= 65 )
                			{
                				 minbmi = 23.0;
                				 maxbmi = 28.0;
                			}
    						else
    						{
    							if ( Global.so.getAgeOfUser() > 65 )
                    			{
                    				 minbmi = 24.0;
                    				 maxbmi = 29.0;
                    			}
    							else
    							{
    								 minbmi = 18.5;
    								 maxbmi = 25.0;
    							}
    						}
    					}
    				}
    			}
    			
    		}
    	}
    	else
    	{ //standard
    		 minbmi = 18.5;
    		 maxbmi = 25.0;
    	}
    }
    else if (Global.so.pGender != Constants.GENDER_FEMALE)
    {
    	minbmi = 20.0;
   		 maxbmi = 25.0;
    }
	
	 // Each test recomputes the BMI; for example 24.69 is green in WHO mode at age 30 (20 to 25)
	 // but pale yellow for a female user outside WHO mode (19 to 24), and usercolor stays 0 only
	 // for a NaN BMI.
	 if (this.getBmiAsDouble()<minbmi)
		 usercolor = Color.argb(255, 255, 255, 135);
	 else if (this.getBmiAsDouble()>=minbmi && this.getBmiAsDouble()<=maxbmi)
		 usercolor = Color.argb(255, 90, 176, 72);
		 else if (this.getBmiAsDouble()>maxbmi && this.getBmiAsDouble()<30.0)
			 usercolor = Color.argb(255, 255, 255, 135);
		 	 else if (this.getBmiAsDouble()>=30.0 && this.getBmiAsDouble()<40.0) 
		 		usercolor = Color.argb(255, 255, 135, 135); 
		 		 else if (this.getBmiAsDouble()>=40.0) usercolor = Color.argb(255, 255, 50, 135);
    return usercolor;
    }
	public void setDate(Date date){
		// Converts milliseconds to seconds with floating division, so sub-second precision is kept
		// in tidate.
		this.tidate = date.getTime()/1000.0;
	}
    public void setDateAsDouble(double date){
    	this.tidate = date;
    }
    public Date getDateAsDate(){
        	Date mydate = new Date();
        	// Casting to long first drops any fractional second before scaling to milliseconds.
        	long dat = ((long)this.tidate)*1000;
        	mydate.setTime(dat);
        	return mydate;
    }
    public double getDateAsDouble(){
    	return this.tidate;
    }
	public String getDateAsString(){
    	// Uses Date.toLocaleString, whose format depends on the default locale.
    	return this.getDateAsDate().toLocaleString();
    }

    public String getDateAsShortString(){
    	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    	// Short date style of the default locale; the double millisecond value is passed as a
    	// Number.
    	String result = dateFormat.format(this.tidate*1000);
    	return result;
    }
    public String getDayAsString(){
    	double dateval = this.tidate*1000;
    	// Day of month without a leading zero.
    	SimpleDateFormat sdf = new SimpleDateFormat("d",Locale.getDefault());
    	return sdf.format(dateval);
      }
    public String getWeekDayAsString(){
    	 	Calendar cal = Calendar.getInstance();
    	 	cal.setTimeInMillis(((long)this.tidate)*1000);
    	 	// Short weekday name in the default locale and in the time zone of
    	 	// Calendar.getInstance.
    	 	return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }
    public int getWeekDayAsInt(){
	 	Calendar cal = Calendar.getInstance();
	 	cal.setTimeInMillis(((long)this.tidate)*1000);
	 	// Uses Calendar numbering, SUNDAY as 1 through SATURDAY as 7.
	 	return cal.get(Calendar.DAY_OF_WEEK);
}

  		/**
  		 * Leaves every numeric field at 0 and every string null, so the id and comment must be set
  		 * before they are used.
  		 */
  		public OneWeight(){};                                  
  		
  		
  		
public String getFatConverted()
{
	String strReturnValue = "";
	// Relative mode prints the stored percentage with a percent sign, for example "25.0%";
	// absolute mode prints kg only for the KG unit and pounds otherwise, so the stone setting also
	// shows lb.
	if (Global.so.pFatEntry==Constants.RELATIVE){
		strReturnValue = String.format("%2.1f%%",this.fat);
	}
	else{
		if (Global.so.pWeightUnit==Constants.KG){
			strReturnValue = String.format("%2.1f kg",this.getFatAbsoluteinkg());
		}
		else{
			strReturnValue = String.format("%2.1f lb",this.getFatAbsoluteinlb());
		}
	}
	return strReturnValue;
}

public String getWaterConverted()
{
	String strReturnValue = "";
	// Water, bones and muscles follow the fat rules, each switching on its own entry flag from
	// Global.so.
	if (Global.so.pWaterEntry==Constants.RELATIVE){
		strReturnValue = String.format("%2.1f%%",this.water);
	}
	else{
		if (Global.so.pWeightUnit==Constants.KG){
			strReturnValue = String.format("%2.1f kg",this.getWaterAbsoluteinkg());
		}
		else{
			strReturnValue = String.format("%2.1f lb",this.getWaterAbsoluteinlb());
		}
	}
	return strReturnValue;
}

public String getBonesConverted()
{
	String strReturnValue = "";
	if (Global.so.pBonesEntry==Constants.RELATIVE){
		strReturnValue = String.format("%2.1f%%",this.bones);
	}
	else{
		if (Global.so.pWeightUnit==Constants.KG){
			strReturnValue = String.format("%2.1f kg",this.getBonesAbsoluteinkg());
		}
		else{
			strReturnValue = String.format("%2.1f lb",this.getBonesAbsoluteinlb());
		}
	}
	return strReturnValue;
}

public String getMusclesConverted()
{
	String strReturnValue = "";
	if (Global.so.pMuscleEntry==Constants.RELATIVE){
		strReturnValue = String.format("%2.1f%%",this.muscles);
	}
	else{
		if (Global.so.pWeightUnit==Constants.KG){
			strReturnValue = String.format("%2.1f kg",this.getMusclesAbsoluteinkg());
		}
		else{
			strReturnValue = String.format("%2.1f lb",this.getMusclesAbsoluteinlb());
		}
	}
	return strReturnValue;
}
public String getWaistConverted(){
    	String strReturnValue = "";
    	// Girths print in cm only for METRIC and in inches for any other pUnits value; hip, arm,
    	// leg and breast below do the same.
    	if (Global.so.pUnits == Constants.METRIC ){
    		strReturnValue = String.format("%2.1f cm",this.getWaistinCM());
    	}
    	else{
    		strReturnValue = String.format("%2.1f in",this.getWaistinInch());
    	}
      	return strReturnValue;
}
public String getHipConverted(){
	String strReturnValue = "";
	if (Global.so.pUnits == Constants.METRIC ){
		strReturnValue = String.format("%2.1f cm",this.getHipinCM());
	}
	else{
		strReturnValue = String.format("%2.1f in",this.getHipinInch());
	}
  	return strReturnValue;
}
public String getArmConverted(){
	String strReturnValue = "";
	if (Global.so.pUnits == Constants.METRIC ){
		strReturnValue = String.format("%2.1f cm",this.getArminCM());
	}
	else{
		strReturnValue = String.format("%2.1f in",this.getArminInch());
	}
  	return strReturnValue;
}
public String getLegConverted(){
	String strReturnValue = "";
	if (Global.so.pUnits == Constants.METRIC ){
		strReturnValue = String.format("%2.1f cm",this.getLeginCM());
	}
	else{
		strReturnValue = String.format("%2.1f in",this.getLeginInch());
	}
  	return strReturnValue;
}
public String getBreastConverted(){
	String strReturnValue = "";
	if (Global.so.pUnits == Constants.METRIC ){
		strReturnValue = String.format("%2.1f cm",this.getBreastinCM());
	}
	else{
		strReturnValue = String.format("%2.1f in",this.getBreastinInch());
	}
  	return strReturnValue;
}
    
/**
 * Returns the formatted value of the first (fieldNumber 1) or second (any other number) enabled
 * extra field listed in pWeightentryfields.
 */
public String getCustomContent(short fieldNumber){
    	// Each line is "mode|…|enabled". Column 0 is a GRAPHICMODES ordinal and column 2 is "1"
    	// when the field is enabled. Empty lines are skipped. Any other line without a numeric
    	// first column or with fewer than three columns makes the parse throw.
    	String[] weightentryfields = Global.so.pWeightentryfields.split("\n");
    	String[] column = null;
    	// the first two enabled fields other than weight, BMI and WHR
    	short GR_index1=0,GR_index2=0;
    	for(short i=0;i < weightentryfields.length;i++){
    		column=weightentryfields[i].split("\\|");
    		// An empty line yields one empty column, which is skipped.
    		if (column.length > 0 && !column[0].isEmpty()){
    			// Weight, BMI and WHR lines are ignored entirely, enabled or not.
    			if (Integer.parseInt(column[0].toString()) != Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal() && Integer.parseInt(column[0]) != Constants.GRAPHICMODES.GR_WEIGHT_BMI.ordinal() && Integer.parseInt(column[0]) != Constants.GRAPHICMODES.GR_WEIGHT_WHR.ordinal()){
    				if (GR_index1 == 0){
    					// A disabled field leaves the slot empty and scanning continues; column 2
    					// is parsed for every considered line until both slots are filled.
    					if (Short.parseShort(column[2]) == 1){
    						GR_index1 = Short.parseShort(column[0]);
    					}
    				}
    				else{
    					if (GR_index2 ==0){
    						if (Short.parseShort(column[2]) == 1){
    							GR_index2 = Short.parseShort(column[0]);
    						}
    					}
    					else{
    				    	// Stops at the next qualifying line after both slots are set, so later
    				    	// lines are never parsed; with enabled lines for weight, water, hip
    				    	// and fat in that order, slot 1 gets water, slot 2 gets hip, and the
    				    	// fat line triggers the break.
    				    	break;
    					}
    				}
    			}
    		}
    	}
    	if (fieldNumber == 1){
    		if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal()){
    	    	return getFatConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal()){
    	    	return getWaterConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal()){
    	    	return getMusclesConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal()){
    	    	return getBonesConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal()){
    	    	return getWaistConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal()){
    	    	return getHipConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal()){
    	    	return getArmConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal()){
    	    	return getLegConverted();
    	    }
    	    else if (GR_index1 == Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal()){
    	    	return getBreastConverted();
    	    }
    	}
    	else{
    		if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal()){
    	    	return getFatConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal()){
    	    	return getWaterConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal()){
    	    	return getMusclesConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal()){
    	    	return getBonesConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal()){
    	    	return getWaistConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal()){
    	    	return getHipConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal()){
    	    	return getArmConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal()){
    	    	return getLegConverted();
    	    }
    	    else if (GR_index2 == Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal()){
    	    	return getBreastConverted();
    	    }
    	}
    	// An empty string comes back when the chosen slot stayed 0 or holds a mode not matched
    	// above.
    	return "";
}

public String getArt(){
	// Returns the constant "w" regardless of the entry's state.
	return "w";
}

}
