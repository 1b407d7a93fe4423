/*
 * Builds share codes by appending a trailing meta value to the table-encoded file id, and decodes
 * them back into file id, area and file type. shortenURLenc has two layouts: rule 1 packs area and
 * type into one appended value, and rule 2 appends the encoded area and then a meta value that
 * carries its length. shortenURLdec decodes a code itself when its last character is one of the
 * first eight table characters, and passes every other code to NewShortenURL.
 */
package com.brireria.sharecode;

public class ShortenURL
{	
    /**
     * The characters whose digit value is 0 to 7, used to recognise the old code format by its
     * last character.
     */
    private static final String sbTable0_7 = URLtransfer.sbTable.substring(0, 8);	
    
    /***
     * 加密出分享代碼
     * @param fId  文件id
     * @param area  區域
     * @param fType  文件類型
     * @return 分享代碼
     * 
     * */
    public static String shortenURLenc(String fId, String area, String fType){
    	String sURL = URLtransfer.encode(new Long(fId));    	
    	String temp = null;
    	
    	int arealen = 0;
    	int fTypeInt = Integer.valueOf(fType);
    	// Rule 1 appends area*2 + type; for example, area 3 and type 1 give 7.
    	if(Integer.parseInt(area) < 10){
    		   //規則1
    		int areaInt = Integer.valueOf(area);
    		areaInt = areaInt << 1;
    		int ruleValue = areaInt + fTypeInt;
	        //0編成空字串，仍要放表中第一碼當meta，解碼才讀得到
	        temp = ruleValue == 0 ? URLtransfer.sbTable.substring(0, 1) : URLtransfer.encode(new Long(String.valueOf(ruleValue)));	
	        sURL = sURL + temp;			
    	}else{
    		//規則2
    		int rule = 2 << 4;//010 0000
    		temp = URLtransfer.encode(new Long(Integer.valueOf(area)));
    		sURL = sURL + temp;
    		arealen = temp.length() << 1;
    		int ruleValue = rule+arealen + fTypeInt;
    		sURL = sURL + URLtransfer.encode(new Long(String.valueOf(ruleValue)));
    	}
        return sURL;
    }
  
    private static boolean isOldSharecode(String sURL){
    	boolean isOldSharecode = true;
    	if(sURL != null ){
    		if(sURL.length() != 0){
    			// Null and empty input count as the old format, so they take the old branch below.
    			isOldSharecode = sbTable0_7.indexOf(sURL.charAt(sURL.length() - 1)) >= 0;
    		}
    	}
    	return isOldSharecode;
    }
    
    public static Long[] shortenURLdec(String sURL)
    {
    	if(!isOldSharecode(sURL)){
    		return NewShortenURL.shortenURLdec(sURL);
    	}else{
	    	Long[] rest = new Long[3]; //第一值：文件id;第二值：區域碼;第三值：文件了類型
	    	int area = 0; //區域   	
	    	int arealen = 1; //區域長度編碼方式
	    	int type = 0; //文件類型
	    	int rule = 1; //規則
	    	// In this branch the last digit is at most 7, and rule 1 splits it into area and type;
	    	// for example, digit 7 gives area 3 and type 1.
	    	Long meta = URLtransfer.decode(String.valueOf(sURL.charAt(sURL.length() - 1)));
	        type = meta.intValue() & 0x01; //文件類型，最後一位
	        rule = meta.intValue() >> 5; //得到規則
	        
	        arealen = meta.intValue() >> 1 & 7;
	        	
	        if(rule == 1){ //如果按規則2編碼
    			rest[0] = URLtransfer.decode(sURL.substring(0, sURL.length() - arealen - 1)); // 文件id
    			rest[1] = URLtransfer.decode(sURL.substring(sURL.length() - arealen - 1, sURL.length() - 1));//區域碼
    	        rest[2] = new Long(type);
	        }else{ //如果按規則1編碼
    			// Everything before the last character is the file id.
    			rest[0] = URLtransfer.decode(sURL.substring(0,sURL.length() - 1)); // 文件id
    			rest[1] = URLtransfer.decode(String.valueOf(sURL.charAt(sURL.length() - 1)));//區域碼
    			area = rest[1].intValue() >> 1;//區域碼
    			type = rest[1].intValue() & 0x01;//文件類型
    			rest[1] = new Long(area);
    	        rest[2] = new Long(type);
    	   
	        }
	        return rest;
    	}
    }     
}
