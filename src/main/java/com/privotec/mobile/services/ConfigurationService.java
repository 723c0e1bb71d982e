/*
 * Builds the app's key-value configuration from a bundled asset and from downloaded files cached
 * on disk, and serves typed getters over the merged JSON object. At injection, the asset is read
 * first and any cached global, specific and promotion files are merged on top, with later keys
 * overwriting earlier ones. loadExteranlConfigFiles then requests fresh copies through S3Service.
 * The callbacks fileLoaded and fileDoesNotExists, keyed by remote path, mark each file as handled.
 * Once both the global and specific files are handled, updateConfig rebuilds the object, starts
 * AppsFlyer, posts an update message to the activity handler and requests the promotion file,
 * whose handling ends the cycle.
 */
package com.privotec.mobile.services;

import android.content.res.AssetManager;
import android.os.Message;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class ConfigurationService {

	/**
	 * Static, so every instance shares it. It stays null until setMainActivity runs, and
	 * initAppsflyer hands it to AppsFlyer, so the activity must be set before updateConfig first
	 * completes.
	 */
	public static Cocos2dxActivity mainActivity = null;
	
	public void setMainActivity(Cocos2dxActivity mainActivity_in) {
		mainActivity = mainActivity_in;			//needed for AppsFlyer ! It needs the activity class to be passed on start session
	}
	
	@Inject	private ApplicationService				applicationService;
	
	/**
	 * The asset name is opened from the app's assets. The three names below start with a slash
	 * because they are appended directly to cacheDir, and the global and promotion names to remote
	 * prefixes as well.
	 */
	protected String								localConfigFilePath = "config.json";
	protected String 								globalExternalConfigFilePath = "/globalExternalConfig.json";
	protected String 								specificExternalConfigFilePath = "/specificExternalConfig.json";
	protected String 								promotionFilePath = "/promotion.json";
	/**
	 * The merged configuration every getter reads. internalInit fills it and updateConfig replaces
	 * it wholesale. Getters catch only JSONException, so they need it to be non-null.
	 */
	protected JSONObject							jObj;
	/**
	 * Each flag records that the matching remote file was either downloaded or reported missing.
	 * updateConfig acts only when both are true, and loadExteranlConfigFiles resets them.
	 */
	boolean											gotGlobalExternalConfig = false;
	boolean											gotSpecificExternalConfig = false;
	protected String								cacheDir = null;
	
	/**
	 * While true, the file callbacks react. It turns false once the promotion file is handled or
	 * skipped, so later callbacks are ignored until loadExteranlConfigFiles sets it again.
	 */
	boolean 										observe = true;
	
	/**
	 * Returns the value as a string, or null when the key is absent, because the JSONException
	 * from a missing key is swallowed.
	 */
	public String get(String key) {
		String res = null;
		try {
			res = jObj.getString(key);
		} catch (JSONException e) {}
		return res;
	}
	

	/**
	 * Combines the "store" key with the bundle ID from RepositoryService. For example, store
	 * "google" and bundle ID "a.b" give the Play details URL ending "id=a.b". Any other store
	 * value, or a missing store or bundle ID, gives null.
	 */
	public String getApplicationLink() {
		String finalAppLink = null;
		String store = get("store");
		RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);

		String appLink = repositoryService.getBundleID();
		if (store != null && appLink != null) {
			if (store.equals("google")) finalAppLink = "https://play.google.com/store/apps/details?id="+appLink;
			else if (store.equals("amazon")) finalAppLink = "http://www.amazon.com/gp/mas/dl/android?p=" + appLink;
		}
		return finalAppLink;
	}
	
	public String getRootArtifactFQN() {
		String res = null;
		try {
			res = jObj.getString("rootArtifactFQN");
		} catch (JSONException e) {}
		return res;
	}
	
	
	/**
	 * Falls back to "com.privotec.config" only when the key is absent.
	 */
	public String getS3ConfigPath() {
		String res = "com.privotec.config";
		try {
			res = jObj.getString("s3ConfigPath");
		} catch (JSONException e) {}
		return res;
	}
	
	public String getS3BucketName() {
		String res = null;
		try {
			res = jObj.getString("s3BucketName");
		} catch (JSONException e) {}
	

		// loading should talk to the appropriate bucket:
		// from "com.privotec.books.content.xxx" to "com.privotec.books.content.android.<store>.xxx"
		String prefixToChange = "com.privotec.books.content.";
		// Example: "com.privotec.books.content.abc" with store "amazon" becomes
		// "com.privotec.books.content.android.amazon.abc". The split index is the length of the
		// whole prefix, so the value must start with that prefix. If the prefix appears later in
		// the string, the wrong part gets cut.
		if ((res != null) && res.contains(prefixToChange)){
			// A missing store still rewrites the bucket name, using "google" as the store segment.
			String store = get("store");
			 if (store == null) {
				 if (Cocos2dxActivity.LOG_ENABLE) System.out.println("ERROR - Configuration services: cannot find store");
				 store = "google";
			 }
			  
			 int breakIndex = prefixToChange.length();
			 String start = res.substring(0, breakIndex);
			 String end = res.substring(breakIndex);
			 res = start + "android." + store + "." + end;
		}
		return res;
	}
	
	public String getS3Endpoint() {
		String res = null;
		try {
			res = jObj.getString("s3Endpoint");
		} catch (JSONException e) {}
		return res;
	}
	
	public String getCdnEndpoint() {
		String res = null;
		try {
			res = jObj.getString("cdnEndpoint");
		} catch (JSONException e) {}
		return res;
	}
	
	
	public String getAwsAccessKey() {
		String res = null;
		try {
			res = jObj.getString("awsAccessKey");
		} catch (JSONException e) {}
		return res;
	}
	
	public static String replaceCharAt(String s, int pos, char c) {
		  StringBuffer buf = new StringBuffer( s );
		  buf.setCharAt( pos, c );
		  return buf.toString( );
		  }
	
	/**
	 * When the "encrypted" key equals "1", the stored secret is returned with the letter case of
	 * characters 1, 3, 5 and 8 (zero-based) toggled. Otherwise it is returned as stored, or null
	 * if absent.
	 */
	public String getAwsSecretKey() {
		boolean isScrambled = false;
		
		String res = null;
		
		try {
			
			String isEncrypted = jObj.getString("encrypted");
			if (isEncrypted.equals("1")) {
				isScrambled = true;
			}
		} catch (JSONException e) {}
				
		if (isScrambled) {

			try {
				res = jObj.getString("awsSecretKey");
			} catch (JSONException e) {}
			if (res != null) {
			
				// Assumes a stored value of at least nine characters; a shorter one makes charAt
				// throw StringIndexOutOfBoundsException, which is not caught here.
				if (Character.isUpperCase(res.charAt(1))) {
					res = replaceCharAt(res, 1, Character.toLowerCase(res.charAt(1)) );
				}
				else {
					res = replaceCharAt(res, 1, Character.toUpperCase(res.charAt(1)) );
				}
				
				if (Character.isUpperCase(res.charAt(3))) {
					res = replaceCharAt(res, 3, Character.toLowerCase(res.charAt(3)) );
				}
				else {
					res = replaceCharAt(res, 3, Character.toUpperCase(res.charAt(3)) );
				}
				
				if (Character.isUpperCase(res.charAt(5))) {
					res = replaceCharAt(res, 5, Character.toLowerCase(res.charAt(5)) );
				}
				else {
					res = replaceCharAt(res, 5, Character.toUpperCase(res.charAt(5)) );
				}
				
				if (Character.isUpperCase(res.charAt(8))) {
					res = replaceCharAt(res, 8, Character.toLowerCase(res.charAt(8)) );
				}		
				else {
					res = replaceCharAt(res, 8, Character.toUpperCase(res.charAt(8)) );
				}			
			}
		}
		else {
			try {
				res = jObj.getString("awsSecretKey");
			} catch (JSONException e) {}
		}
		return res;
	}

	/**
	 * True only for the exact string "yes". A missing key prints the stack trace and yields false.
	 */
	public boolean isLazyLoading() {
		boolean res = false;
		try {
			res = jObj.getString("lazyLoading").equals("yes");
		} catch (JSONException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	public boolean isOffline() {
		boolean res = false;
		return res;
	}
	
	public String getOrientation() {
		String res = null;
		try {
			res = jObj.getString("orientation");
		} catch (JSONException e) {}
		return res;
	}	

	public String getPromotionConfigPath() {
		String res = null;
		try {
			res = jObj.getString("promotionConfigPath");
		} catch (JSONException e) {}
		return res;
	}
	
	public String getSpecificConfigPath() {
		String res = null;
		try {
			res = jObj.getString("specificConfigPath");
		} catch (JSONException e) {}
		return res;
	}
	
	
	
	/**
	 * Guice calls this after injecting fields, so applicationService is ready. The asset loads
	 * before the cached files so that, for example, a cached global file with "store":"amazon"
	 * replaces a bundled "google".
	 */
	@Inject
	public void internalInit(){
		cacheDir = applicationService.getCacheDirPath();
		
		addLocalConfigFile();	     
        addRemoteConfigFiles(true);
        
        //the final few lines of the updateConfig() function will be called when all files are available
	}
			
	/**
	 * Replaces jObj with a fresh object parsed from the asset. On any failure the exception is
	 * printed and jObj keeps what it held before: null on first load, or the empty object during
	 * updateConfig.
	 */
	public void addLocalConfigFile(){
		//config.json
		try{
			InputStream inputStream;
			String filename = localConfigFilePath;
			AssetManager mngr = applicationService.getContext().getAssets();
			inputStream = mngr.open(filename);
			if (inputStream == null){
				URL url = getClass().getClassLoader().getResource(filename);
				if (url != null){
					inputStream = url.openStream();
				}
			}
			if (inputStream != null){
				String strJSON = IOUtils.toString(inputStream);                
				inputStream.close();
				jObj = new JSONObject(strJSON);          
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
        if (jObj == null){
            if (Cocos2dxActivity.LOG_ENABLE) System.out.println("********* Bad local config! *********");
        }
	}
	
	/**
	 * Merges the cached global file, then the specific file, then optionally the promotion file.
	 * This order decides which value wins for a key present in several files.
	 */
	public void addRemoteConfigFiles(boolean addPromotion) {
		loadAndAddToMap(cacheDir + globalExternalConfigFilePath);
		loadAndAddToMap(cacheDir + specificExternalConfigFilePath);
		if (addPromotion){
			loadAndAddToMap(cacheDir + promotionFilePath);
		}
	}
	
	/**
	 * A file that does not exist is skipped silently. Otherwise each top-level key is copied into
	 * jObj with put, overwriting any existing value. Any exception is printed, and keys copied
	 * before it stay in place.
	 */
	public void loadAndAddToMap(String file){
		File newFile = new File(file);
		if (newFile.exists()){
			try{
				String strJSON = FileUtils.readFileToString(newFile);		
				JSONObject jTmpObj = new JSONObject(strJSON);
		        String[] names = JSONObject.getNames(jTmpObj);
		        for (String key : names){
		        	Object value = jTmpObj.get(key);
		        	jObj.put(key, value);
		        }
			}
			catch(Exception e){
				e.printStackTrace();
				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("********* Bad remote config! *********");
			}
		}
	}
	
	/**
	 * Compares a finished remote path with the three expected names. The global and specific files
	 * each set their flag and try updateConfig. The promotion file is merged straight from the
	 * cache. updateConfig reads from cacheDir, so the download must already be written there when
	 * this runs.
	 */
	public void fileLoaded(String file) {
		if (observe) {
			String s3ConfigPath = getS3ConfigPath();
			if (file.equals(s3ConfigPath+globalExternalConfigFilePath)) {
				gotGlobalExternalConfig = true;
				updateConfig();
			} else {
				String s3SpecificPath = getSpecificConfigPath();
				// With the default prefix and specificConfigPath "x", the expected path is
				// "com.privotec.config/x.json".
				if (s3SpecificPath != null && file.equals(s3ConfigPath+"/"+s3SpecificPath+".json")) {
					gotSpecificExternalConfig = true;
					updateConfig();
				}
				else {

					String s3PromotionPath = getPromotionConfigPath();
					if (s3PromotionPath != null){
						if (file.equals(s3PromotionPath+promotionFilePath)){
							// Observation is switched off first, so this is the last callback
							// acted on for the cycle.
							observe = false;
							loadAndAddToMap(cacheDir + promotionFilePath);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same matching as fileLoaded, but also deletes the cached copy of the missing file
	 * so the following rebuild does not merge an older download. A missing promotion file only
	 * ends observation.
	 */
	public void fileDoesNotExists(String file) {
		if (observe) {
			String s3ConfigPath = getS3ConfigPath();
			if (file.equals(s3ConfigPath+globalExternalConfigFilePath)) {
				gotGlobalExternalConfig = true;
				
				RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
				repositoryService.deleteFile(cacheDir + globalExternalConfigFilePath);
				
				updateConfig();
			} else {
				String s3SpecificPath = getSpecificConfigPath();
				if (s3SpecificPath != null && file.equals(s3ConfigPath+"/"+s3SpecificPath+".json")) {
					gotSpecificExternalConfig = true;
					
					RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
					repositoryService.deleteFile(cacheDir + specificExternalConfigFilePath);
					
					updateConfig();
				}
				else {

					String s3PromotionPath = getPromotionConfigPath();
					if (s3PromotionPath != null){				
						if (file.equals(s3PromotionPath+promotionFilePath)){
							
							RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
							repositoryService.deleteFile(cacheDir + promotionFilePath);
							
							observe = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The first of the two callbacks returns here with no effect. The rebuild starts from an empty
	 * object, so keys from files that are now gone disappear. The promotion file is left out
	 * because it is requested again below and merged when it arrives.
	 */
	public void updateConfig() {
        if (gotGlobalExternalConfig && gotSpecificExternalConfig) {
			// in case this was already created when getting notification (some local values)
			jObj = new JSONObject();
			
			addLocalConfigFile();
			addRemoteConfigFiles(false);
			
			//if we're here, then all external config files have been handled,
	    	//so we can configure AppsFlyer with its final settings
		    initAppsflyer();
								
			// notify that the config was updated:
			Message message = new Message();
			message.what = 13;
			Cocos2dxActivity.mHandler.sendMessage(message);
			
			//load Promotion
			S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
			// With a promotion path, its download is requested and the callback merges it. Without
			// one, a request is still issued under a prefix no callback matches, and observe is
			// cleared.
			if (getPromotionConfigPath() != null) {
				s3Service.loadRemoteResource(getPromotionConfigPath()+promotionFilePath, cacheDir + promotionFilePath);
	        }
			else{
				s3Service.loadRemoteResource("fakepassthatdoesnotexsist"+promotionFilePath, cacheDir + promotionFilePath);
				observe = false;
			}
        }
    }
	
	/**
	 * Clears both flags, re-enables observation, then requests the global file and, if the key
	 * exists, the specific file. The specific path is read from the current jObj, so it must
	 * already be loaded. When that key is absent, its flag is set at once and the global file
	 * alone triggers updateConfig.
	 */
	public void loadExteranlConfigFiles() {
		gotGlobalExternalConfig = false;
		gotSpecificExternalConfig = false;
		observe = true;

		String s3ConfigPath = getS3ConfigPath();
		String resourceExternal = s3ConfigPath+"/globalExternalConfig.json";
		String targetPathExternal = cacheDir + globalExternalConfigFilePath;
		
        S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
        s3Service.loadRemoteResource(resourceExternal, targetPathExternal);
        try {
	        	String specificConfigPath = jObj.getString("specificConfigPath");
	        	if (specificConfigPath != null) {
	    			String resourceSpecific = s3ConfigPath+"/"+specificConfigPath+".json";
	    			String targetPathSpecific = cacheDir + specificExternalConfigFilePath;
				    s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);
			    }
        } catch (JSONException e) {
        	gotSpecificExternalConfig = true;	// there may not be such an entry so ignore if so
        }
	}
	
	//AppsFlyer support
	boolean mAppsFlyerStarted = false;

    public void initAppsflyer(){
    	
    	// Tracking starts at most once per service instance. If "appsFlyerKey" is absent, nothing
    	// is recorded and the next updateConfig tries again.
    	if (mAppsFlyerStarted == false){
    		String appsFlyer = get("appsFlyerKey");
    		if (appsFlyer != null){
        		//in order to track sessions you must send the "context" of the activity
        		AppsFlyerLib.sendTracking(mainActivity, appsFlyer);
    			mAppsFlyerStarted = true;
    		}
    	}
    }
	
}
