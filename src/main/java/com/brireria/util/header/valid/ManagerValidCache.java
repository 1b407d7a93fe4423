/*
 * Loads an XML configuration of managers into process-wide static state that the header validators
 * read. cache(path) parses the file with json-lib's XMLSerializer, then parses that text again
 * with Gson. It hands the "manager" element, either one object or an array, to converters that
 * build one MangerValidModel per sid from its "@sid" attribute and its "trustSites" and "package"
 * lists. The results go into the static data map keyed by sid and into the static ipaddress list.
 * PackageIdValid, ProgramkeyVaild and RemoteIPValid read both through getInstance, so cache has to
 * run before those checks can find anything.
 */
package com.brireria.util.header.valid;

import com.zallenor.http.api.APIException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

import org.apache.log4j.Logger;

/**
 * managervalid configure file read
 * 
 */
public class ManagerValidCache
{
	private static Logger logger = Logger.getLogger(ManagerValidCache.class);

	private static ManagerValidCache managerValidCache;
	/**
	 * Static, so every caller shares it; entries are added or overwritten by sid and never
	 * removed, so managers from an earlier cache call remain after a later one.
	 */
	private static Map<String,MangerValidModel> data = new HashMap<String, MangerValidModel>();
	/**
	 * Replaced on each load rather than merged: it holds the one manager's trust sites, or the
	 * trust sites of all managers in the array concatenated.
	 */
	private static List<String> ipaddress = new ArrayList<String>();
	
	private ManagerValidCache()
	{
	}

	public static ManagerValidCache getInstance()
	{
		if(managerValidCache != null){
			return managerValidCache;
		}
		
		managerValidCache = new ManagerValidCache();
		return managerValidCache;
	}
	
	/**
	 * Read the xml configure file, convert to JsonObject and save into
	 * ManagerValidCache 
	 *
	 * @param path xml file path
	 * @throws APIException API exception.
	 */
	public void cache(String path) throws APIException {
		logger.debug("Manager Valid Configure Path = " + path);
		// A null path or a missing file returns early and leaves the data already cached
		// unchanged.
		if (path == null) {
			return;
		}
		
		XMLSerializer xmlSerializer = new XMLSerializer();
		File file = new File(path);
		
		if (!file.exists()) {
			logger.warn("managervaild configure file is not exist.");
			return;
		}

		JSON json = xmlSerializer.readFromFile(file);
		System.out.println(json);
		JsonObject jsonObj = new JsonParser().parse(json.toString()).getAsJsonObject();
		if (jsonObj.isJsonNull()) {
			return;
		}
		
		convertObject(jsonObj);
		logger.debug("Manager Valid Data = " + getData().toString());
	}

	/**
	 * convert the manager entries
	 * 
	 * @param jsonObj 
	 */
	private void convertObject(JsonObject jsonObj) {
		if (jsonObj.get("manager") == null){
			return;
		}
		
		// The element may hold either an array of managers or a single manager object, so each
		// shape has its own converter.
		if (jsonObj.get("manager").isJsonArray()) {
			JsonArray jsonArr = jsonObj.get("manager").getAsJsonArray();
			convertManagerArray(jsonArr);
		}else{
			JsonObject jsonManager = jsonObj.get("manager").getAsJsonObject();
			convertManagerObj(jsonManager);
		}
	}

	/**
	 * format the data
	 * 
	 * @param jsonManager
	 */
	private void convertManagerObj(JsonObject jsonManager) {
		MangerValidModel bean = new MangerValidModel();
		String sid = jsonManager.get("@sid").getAsString();
		
		List<String> _trustSite = convertJsonArrayToList(jsonManager.get("trustSites").getAsJsonArray());
		bean.setSid(sid);
		bean.setRemoteIP(_trustSite);
		bean.setPackageId(convertJsonArrayToList(jsonManager.get("package").getAsJsonArray()));
		ipaddress = _trustSite;
		data.put(sid, bean);
	}

	private void convertManagerArray(JsonArray jsonArr) {
		List<String> _trustSite = new ArrayList<String>();
		for (int i = 0; i < jsonArr.size(); i++) {
			MangerValidModel bean = new MangerValidModel();
			String sid = jsonArr.get(i).getAsJsonObject().get("@sid").getAsString();
			bean.setSid(sid);
			bean.setRemoteIP(convertJsonArrayToList(jsonArr.get(i).getAsJsonObject().get("trustSites").getAsJsonArray()));
			// Gathers every manager's trust sites into one list, so an address trusted for any sid
			// ends up in the global list.
			_trustSite.addAll(bean.getRemoteIP());
			bean.setPackageId(convertJsonArrayToList(jsonArr.get(i).getAsJsonObject().get("package").getAsJsonArray()));
			data.put(sid, bean);
		}
		ipaddress = _trustSite;
	}

	private List<String> convertJsonArrayToList(JsonArray jsonArray) {
		List<String> list = new ArrayList<String>();
		for (int j = 0; j < jsonArray.size(); j++) {
			list.add(jsonArray.get(j).getAsString());
		}

		return list;
	}
	
	public static List<String> getIpaddress(){
		return ipaddress;
	}
	
	public Map<String,MangerValidModel> getData() {
		return data;
	}
}
