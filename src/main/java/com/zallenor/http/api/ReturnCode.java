/*
 * Lists the error codes the REST layer reports, each with a human-readable reason, and lets a code
 * be found from that reason text. A static map, filled once when the enum initialises, maps each
 * lower-cased reason to its constant. fromReason searches it case-insensitively and falls back to
 * APIEXP_999999.
 */
package com.zallenor.http.api;

import java.util.HashMap;
import java.util.Map;

/**
 * RestAPIServlet writes the constant's name, not its reason, as the status of an XML error body.
 */
public enum ReturnCode {
	/**return code**/ 
	APIEXP_999990("default return code if not set"),
	APIEXP_999999("restapi unknown error"),
	APIEXP_IO_ERR("restapi io error"),
	APIEXP_NETERR("network Error"),
	APIEXP_AUTHEN("AUTHENTICATION_FAIL"), APIEXP_AUTHOR("AUTHORIZATION_FAIL"),
	APIEXP_INVSID("INVALID_SERVICEID"), APIEXP_INVARG("INVALID_ARGUENT"),
	APIEXP_DB_ERR("DATABASE_ERROR"),    APIEXP_DOMAIN("DOMAIN_ERROR"),
	APIEXP_SOERRR("SocketException on RestAPIServlet"),
	APIEXP_SOTIME("SocketTimeoutException on RestAPIServlet"),
	APIEXP_STAXEX("XMLStreamException"),
	APIEXP_SECURE("security exception"),
	
	/**Ambers return code**/
	AMBERS_ATHFIL("authentication failed"),
	AMBERS_FLPATH("path invaild"),
	AMBERS_CHKSUM("storage pair checksum failed"),
	AMBERS_URIERR("uri parameter error"),
	AMBERS_FMTERR("file format not supported"),
	AMBERS_TRNFIL("transform file failed"),
	AMBERS_TSKERR("task errored"),
	AMBERS_UNSPFT("unsupported file type"),
	AMBERS_ENCKEY("unable to get encrypt key from metadata server"),
	AMBERS_ENCRYP("encryption error"),
	AMBERS_METAER("error on read file metadata"),
	AMBERS_FLWRER("file write error"),
	AMBERS_FLEXST("path file already existed"),
	AMBERS_FLNOTF("path file not found"),
	AMBERS_DIRDCF("directory create failed"),
	AMBERS_DISKFU("disk full"),
	AMBERS_NOPERM("no enought permission"),
	AMBERS_MOVEER("file move error"),
	AMBERS_NOFILE("path is not a file"),
	AMBERS_NODIRY("path is not a directory"),
	AMBERS_UNSUOP("UnsupportedOperationException"),
	AMBERS_NOSERI("process result serializer not found"),
	AMBERS_NOPROC("unable to find processor"),	
	AMBERS_ERPROC("error on processing file"),	
	AMBERS_ERRSER("error on serialize process result"),	
	AMBERS_INITER("init processor error"),	
	
	/**Corals return code**/
	CORALS_ERHOST("all hosts down"),
	CORALS_ZOOKER("zookeeper error"),
	CORALS_MSGQER("message queue error"),
	CORALS_WORKER("worker error"),
	CORALS_FILEER("job file not found."),
	CORALS_DISPER("error on submit job to dispatcher"),
	CORALS_JOBCFG("job config error"),
	CORALS_JOBERR("job executed error"),
	CORALS_ILWKST("illegal worker status"),
	CORALS_DUPFLN("duplicated file name under specified folder"),
	
	/**search return code**/
	SEARCH_NOSOLR("no solr installed"),
	SEARCH_SOLRER("solr search error"),
	SEARCH_NOENAB("solr search is not enabled for user's package"),
	SEARCH_ANTDND("ancestorid access denied"),	
	SEARCH_INVDQS("not query field found or invalid query field, value."),
	SEARCH_NOTAPI("this search api temporary not support"),
	SEARCH_NOTINI("searcher not init"),
	
	/**winrelay return code */
	WRELAY_SCEXPF("HttpServletResponse.SC_EXPECTATION_FAILED"),
	WRELAY_NOTVAL("parameter not allow type"),
	WRELAY_FILEER("file not existed"),
	WRELAY_ATHFIL("authentication failed"),
	WRELAY_AMBTKF("get amos token fail"),
	WRELAY_SQLERR("SQLException unknown error"),
	WRELAY_PARESF("ParseException unknown error"),
	WRELAY_BROWCA("browser cache"),
	WRELAY_AMBFEF("amos check file exists error"),
	WRELAY_AMBFOF("new amos file outputStream fail"),
	WRELAY_AMBFIF("new amos file inputstream fail"),
	WRELAY_WXMLEF("write to XMLEventWriter fail"),
	WRELAY_CXMLEF("close XMLEventWriter fail"),
	WRELAY_AMBGFF("amos get file size fail"),
	
	WRELAY_METAER("get media metadata unknow failed"),
	WRELAY_DENIED("access denied by INSUFFICIENT_PRIVILEGE"),
	WRELAY_PRIVER("file has privacy issues"),
	WRELAY_DI2JER("get Dicom2JPG unknow failed"),
	
	/**service gateway return code*/
	SVCGWY_REACTV("reactive to serviceportal failed"),
	SVCGWY_ALTUID("alter userid to serviceportal failed"),
	
	/**Wonwan API Return Code*/
	WONWAN_API_OK("0 ok"),
	
	WONWAN_REGMIS("101 missing register information"),
	
	WONWAN_REGVER("111 verify user and device failed"),
	
	WONWAN_WUMISS("201 missing deviceguid"),
	WONWAN_WUDEVN("211 device not found"),
	WONWAN_WUDNKA("221 device not keepalive"),
	WONWAN_WUDKAE("231 device keepalive expired"),	
	
	WONWAN_WUNETE("241 network error"),
	WONWAN_UNKNOW("999 unexpected error");
	
	
	/**
	 * Sized to the number of constants. Duplicate reasons collapse to one entry, and the constant
	 * declared last wins because values() is in declaration order, so "authentication failed" maps
	 * to WRELAY_ATHFIL, not AMBERS_ATHFIL.
	 */
	private static final Map<String,ReturnCode> codeMap = new HashMap<String, ReturnCode>(ReturnCode.values().length);
	
	private String reason;			
	
	static {
		for(ReturnCode code : ReturnCode.values()) {
			codeMap.put(code.reason.toLowerCase().intern(), code);
		}
	}
	
	/**
	 * A null reason throws NullPointerException. An unknown reason returns APIEXP_999999, the same
	 * result as the text "restapi unknown error".
	 */
	public static final ReturnCode fromReason(String reason) {
		ReturnCode ret = codeMap.get(reason.toLowerCase().intern());
		if( ret != null) return ret;
		else return APIEXP_999999;
	}
	
	private ReturnCode(String reason) {
		this.reason = reason;
	}
	
	/**
	 * Returns the text exactly as declared; only the map keys are lower-cased.
	 */
	public String getReason() {
		return reason;
	}
	
}
