/*
 * Downloads objects from one S3 bucket on a single background worker thread and reports each
 * outcome to native code through S3ServiceWrapperJni. loadRemoteResource queues a resource key
 * with a destination path and wakes the worker. The worker polls the queue under its lock, fetches
 * the object with request, and runRequest then writes it to disk or reports why it could not.
 * Credentials, endpoint and bucket name come from ConfigurationService, and the worker starts at
 * the end of internalInit. The messages sent are fileLoaded, fileDoesntExist and fileNotReachable.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class S3Service {
	
	@Inject
 	private ApplicationService applicationService;
	
	@Inject
	ConfigurationService configurationService;
	
	AmazonS3Client s3Service;
	/**
	 * request returns this array when S3 answers AccessDenied. runRequest compares by content with
	 * Arrays.equals, so a downloaded object with exactly these bytes is treated as missing too.
	 */
	static byte[] fileDoesNotExists = new byte[]{52,48,52}; 
	SyncronizeObj m_Sync = new SyncronizeObj();
	
	/**
	 * Callers and the worker share this queue; every add and every poll holds the queue's own
	 * lock.
	 */
	Queue<requestData> m_Queue = new LinkedList<S3Service.requestData>();

    /**
     * Guice calls this after field injection, so configurationService is already set here.
     */
    @Inject
    public void internalInit() {

    	String accessKey = configurationService.getAwsAccessKey();
    	String secretKey = configurationService.getAwsSecretKey();
    	
   	    AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
   	    s3Service = new AmazonS3Client(credentials);
    	
    	final String endPoint = configurationService.getS3Endpoint();
    	s3Service.setEndpoint(endPoint);
    	
    	executeThread();
    }
    	
    /**
     * Appends the common prefixes under levelPackageName to the caller's keys list. On any
     * exception the stack trace is printed and nothing is added.
     */
    public void listObjectsInBucket(String levelPackageName, String startIndex, List<String> keys) {
    	
    	try{
    		ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
    		listObjectsRequest.setBucketName(configurationService.getS3BucketName());
    		// startIndex is passed as the delimiter. With prefix "levels/" and delimiter "/", the
    		// keys "levels/a/1" and "levels/b/2" yield the common prefixes "levels/a/" and
    		// "levels/b/".
    		listObjectsRequest.setDelimiter(startIndex);
    		listObjectsRequest.setPrefix(levelPackageName);
        	ObjectListing objectListing = s3Service.listObjects(listObjectsRequest);
        	keys.addAll(objectListing.getCommonPrefixes());
    	}
    	catch(AmazonServiceException e){
    		e.printStackTrace();
    	}
    	catch(AmazonClientException e){
    		e.printStackTrace();
		}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Worker loop: waits when the queue is empty, otherwise processes one request at a time.
     */
    void executeThread(){
    	new Thread(new Runnable() {
    	    public void run() {
    	     // The loop has no exit, so the thread runs for the life of the process.
    	     while(true){
    	    	      
    	    	   	 if(m_Queue.isEmpty()){
    	    	   		 // doWait checks the queue again under its own lock, so an item added
    	    	   		 // since the test above is picked up on the next pass instead of being
    	    	   		 // slept through.
    	    	   		 m_Sync.doWait();
    	    	   	 }else{
    	    	     
    	    	   		 requestData n = null;
    	    	   		 
    	    	   		 //Locks on the queue object to poll on element from the list.
    	    			 synchronized (m_Queue) {
    	    				n = m_Queue.poll();
						 }
    	    			 
    	    			 if (n != null) {
    	    				
    	    				 // With no active network the download is not attempted, and the
    	    				 // resource is reported as fileNotReachable at once.
    	    				 if (hasNetwork()) {
    	    					 runRequest(n.m_Resource, n.m_Path);
	    					} else {
	    						S3ServiceWrapperJni fileNotReachable = new S3ServiceWrapperJni();
	    						fileNotReachable.notifyWrapper("fileNotReachable", n.m_Resource);
							}
                         }
    	      }//end else
    	    	   	 
    	     }
    	    }
    	  }).start();
    }
    
    /**
     * Reads the whole object into memory. It returns the object's bytes, or the fileDoesNotExists
     * marker on an AccessDenied service error, or null on any other failure. Errors are printed
     * only when LOG_ENABLE is set.
     */
    byte[] request(String key) {

        String bucketName = configurationService.getS3BucketName();
        byte[] result = null;
        GetObjectRequest s3ObjectRequest = new GetObjectRequest(bucketName, key);

        S3Object remoteFile = null;

        try {
        	
        	remoteFile = s3Service.getObject(s3ObjectRequest);
        	
        	if(remoteFile != null) {
        		
        		ByteArrayOutputStream remoteFileByteStream = new ByteArrayOutputStream();
        		
        		IOUtils.copy(remoteFile.getObjectContent(),remoteFileByteStream);
        		
        		result = remoteFileByteStream.toByteArray();
        		
        	}
        	
        }catch (AmazonServiceException Ex){
        	if(Ex!=null){
        		String error = Ex.getErrorCode();
	        	if(error!=null){
	    			if(Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (AmazonServiceException) - "+error);
	        	}
	        	if(error!=null){
		        	// Only AccessDenied becomes the marker. Other service error codes leave result
		        	// null, and runRequest then reports fileNotReachable.
		        	if(error.equals("AccessDenied")){
		        		result = fileDoesNotExists;
		        	}
	        	}
        	}
        }catch (AmazonClientException Ex){
        	if(Ex!=null){
        		String error = Ex.getMessage();
	        	if(error!=null){
	    			if(Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (AmazonClientException) - "+error);
	        	}
        	}
        }catch (Exception Ex){
        	String error = Ex.getMessage();
        	if(error!=null){
    			if(Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (Exception) - "+error);
        	}
        }

        return result;
    }
    	 
	
	/**
	 * Can be called from any thread: the add holds the queue lock, and doNotify wakes the worker
	 * if it is waiting.
	 */
	public void loadRemoteResource(String resource, String path){
    	   
		synchronized (m_Queue) {
			m_Queue.add(new requestData(resource, path));
    	}
    	   
		m_Sync.doNotify();
    }
	
	private void runRequest(String resource, String path){
		
		byte[] result = request(resource);
		if(Cocos2dxActivity.LOG_ENABLE) System.out.println("loadRemoteResource: "+resource);

    	// A null result and an empty result both end up as fileNotReachable.
    	if(result!=null && result.length>0){

    		// The marker is checked before any write, so a missing object never creates a file on
    		// disk.
    		if (Arrays.equals(result,fileDoesNotExists)){

    			updateFileDoesNotExist(resource);

    		} else {
	    		
    			File f = new File(path);

	    		// Missing parent directories are created before the write.
	    		if (!f.getParentFile().exists()) {
	    			f.getParentFile().mkdirs();
	    		}
	    		
	    		try {

	    			// A write failure is reported to the wrapper as fileNotReachable.
	    			FileUtils.writeByteArrayToFile(f, result);
	    			// The configuration records the file as loaded before native code receives
	    			// fileLoaded.
	    			configurationService.fileLoaded(resource);
	    			
	    		    S3ServiceWrapperJni fileLoaded = new S3ServiceWrapperJni();
	    		    fileLoaded.notifyWrapper("fileLoaded", resource);
	
	    		} catch (IOException e) {
	
	    			e.printStackTrace();
	    			S3ServiceWrapperJni fileNotReachable = new S3ServiceWrapperJni();
	    			fileNotReachable.notifyWrapper("fileNotReachable", resource);
	
	    		}
	    		
    		}

    	} else {
    		
			S3ServiceWrapperJni fileNotReachable = new S3ServiceWrapperJni();
			fileNotReachable.notifyWrapper("fileNotReachable", resource);
			
    	}
		
	}
	
	/**
	 * Records the resource as missing in the configuration, then sends fileDoesntExist to native
	 * code.
	 */
	private void updateFileDoesNotExist(String resource){
		
    	configurationService.fileDoesNotExists(resource);
    	
	    S3ServiceWrapperJni fileDoesntExist = new S3ServiceWrapperJni();
	    fileDoesntExist.notifyWrapper("fileDoesntExist", resource);
		
	}
	
	/**
	 * doWait tests the queue under the lock that doNotify takes, so no notify is lost between the
	 * test and the wait; doNotify wakes at most one waiter.
	 */
	private class SyncronizeObj {
    	public void doWait(){
    	    synchronized(this){
    	      try{
    	        // An interrupt is ignored; the worker simply checks the queue again on its next
    	        // pass.
    	        if (m_Queue.isEmpty()) this.wait();
    	      }
    	      catch(InterruptedException e){}
    	    }
    	  }

    	  public void doNotify(){
    	    synchronized(this){
    	      this.notify();
    	    }
    	  }
    }
    	
	private class requestData{
    	
    	String m_Resource;
    	String m_Path;
    	
    	public requestData(String res, String path) {
			m_Resource = res;
			m_Path = path;
		}
    	
    }
    	
	/**
	 * Returns true whenever the platform reports an active network; that network's connection
	 * state is not checked.
	 */
	public boolean hasNetwork(){
        
    	Context ctx = applicationService.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    	
}
