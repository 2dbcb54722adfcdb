/*
 * Runs the profile-photo step of account creation: a picked or captured picture is re-oriented,
 * re-encoded, uploaded, and the returned image URL is kept. ChoosePhotoDialogFragment offers the
 * choice, and the result arrives in onActivityResult. There it is turned into a file path, passed
 * through rotateBitmap and handed to UploadTask. UploadTask posts the file as multipart form data
 * in the background, then parses the JSON reply on the main thread. The URL is kept in the
 * arguments bundle under CREATE_PHOTO_LINK; that bundle goes on to the next step, and initData
 * reads it back to redisplay the photo.
 */
package com.calbetro.wellet.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.UploaPhotoEntity;
import com.calbetro.wellet.fragment.dialog.ChoosePhotoDialogFragment;
import com.calbetro.wellet.utils.BitmapUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.UploadImageHelper;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.welletbluetooth.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CreateUserFragmentStep2 extends BaseFragment{
    
	/**
	 * Request codes that onActivityResult tells apart: for 1 the picture's Uri is in the result
	 * Intent, for 2 it is the application's file Uri.
	 */
	public static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
	public static final int TAKE_PHOTO_REQUEST_CODE = 2;
	/**
	 * Local path of the picked image; UploadTask compares against it so the user's own file is not
	 * deleted.
	 */
	private String selectedImagePath;
	
	public static Bitmap userPhotoBitmap;
	
	// Writes an EXIF-oriented, downscaled PNG copy into the temp folder; returns the original file if that fails.
	public static File rotateBitmap(File file, Activity activity){
		ExifInterface exif;
		try {
			exif = new ExifInterface(file.getAbsolutePath());
		} catch (IOException e) {
			return file;
		}
		Matrix matrix = new Matrix();
		// A missing tag yields ORIENTATION_UNDEFINED, which like NORMAL matches no case and leaves
		// the identity matrix, so the image is only downscaled and re-encoded.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            	matrix.postScale(-1, 1);
            break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	matrix.postRotate(180);
            break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            	matrix.postScale(1, -1);
            break;
            // Transpose is built as a 90-degree turn followed by a vertical flip; transverse below
            // uses -90 degrees with the same flip.
            case ExifInterface.ORIENTATION_TRANSPOSE:
            	matrix.postRotate(90);
            	matrix.postScale(1, -1);
            break;
            case ExifInterface.ORIENTATION_ROTATE_90:
            	matrix.postRotate(90);
            break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            	matrix.postRotate(-90);
            	matrix.postScale(1, -1);
            break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	matrix.postRotate(-90);
            break;
		}
		try{
			// Copies go to a temp folder under the app's private files directory, named after the
			// source file.
			File dir = new File(activity.getFilesDir()+"/temp/");
			if(!dir.exists()){
				dir.mkdir();
			}
			File tempFile = new File(dir.getPath()+"/"+file.getName());
			// An earlier copy with the same name is replaced.
			if(tempFile.exists()){
				tempFile.delete();
				tempFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(tempFile);
			// Scale stays 1 if the width tag is missing or not a number; otherwise it is the width
			// divided by 640 with integer division, e.g. 3264 gives 5 and 1920 gives 3.
			int scale = 1;
			try{
				int width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
				scale = width/640;
			}catch(Exception ex){}
			Bitmap rotatedBitmap = BitmapUtil.decodeFileSize(file, scale);
			// Applies the orientation matrix to the decoded pixels with filtering on, so the saved
			// copy is upright without needing an orientation tag.
			Bitmap result = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
			// PNG is lossless, so the quality value 100 does not change the output.
			result.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			// Reached only when the whole write succeeded; an I/O failure above skips it and the
			// original file is returned.
			file = tempFile;
		}catch (FileNotFoundException e){
		}catch (IOException e2){}
		return file;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_create_user_step2, null);
		return view;
	}
	
	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Create");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// A successful upload stores the link in this fragment's arguments, so coming back to this
		// step shows the uploaded photo again.
		String profile_link = getArguments().getString("CREATE_PHOTO_LINK", null);
		if(profile_link != null){
			WelletApplication.getApplication().displayImage(profile_link, (RoundedImageView)view.findViewById(R.id.create_user_photo));
		}
	}
	
	@Override
	protected void initAction() {
		super.initAction();
		view.findViewById(R.id.create_step2_next_btn).setOnClickListener(this);
		view.findViewById(R.id.create_choose_photo).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == menuBtn.getParent()){
			FragmentManager fm= getFragmentManager();
			fm.popBackStack();
		} else if(v.getId() == R.id.create_step2_next_btn){
			BaseFragment nextStep = new CreateUserFragmentStep3();
			// The next step receives the same arguments bundle, carrying CREATE_PHOTO_LINK along
			// with whatever earlier steps stored.
			nextStep.setArguments(getArguments());
			nextStep.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), nextStep);
		} else if(v.getId() == R.id.create_choose_photo){
			ChoosePhotoDialogFragment choosePhotoDialogFragment = new ChoosePhotoDialogFragment();
			choosePhotoDialogFragment.show(getFragmentManager(), getTransactionName());
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if(resultCode == Activity.RESULT_OK){
			Uri selectedImageUri = null;
			if(requestCode == CHOOSE_PHOTO_REQUEST_CODE){
				selectedImageUri = data.getData();
			} else if(requestCode == TAKE_PHOTO_REQUEST_CODE){
				selectedImageUri = WelletApplication.getApplication().getFileUri();
			}
			selectedImagePath = UploadImageHelper.getPath(getActivity(), selectedImageUri);
			
			// Without a file path there is nothing to upload, so the progress indicator is hidden
			// and the step stays as it was.
			if(selectedImagePath != null)
			{
				File clientFile = new File(selectedImagePath);
				// Rotation and downscaling run on the main thread before the upload task starts.
				File tempFile =  rotateBitmap(clientFile, getActivity());
				new UploadTask(tempFile).execute();
			}else{
				showProgressImeadiatly(false);
			}
		}
	}
	
	/**
	 * One-shot task, created anew for each picked image. Its result string is either the server's
	 * response body or "Error " followed by the exception message.
	 */
	class UploadTask extends AsyncTask<Void, Void, String>{
		private File file;
		public UploadTask(File file){
			this.file = file;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; onPostExecute hides the indicator
			// again.
			showProgressImeadiatly(true);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... param) {
			String result = "";
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
			// Each upload builds its own client, which is shut down after the request whether it
			// succeeded or not.
			HttpClient mHttpClient = new DefaultHttpClient(params);
			try{
				HttpPost httppost = new HttpPost(ServerConfig.API_UPLOAD);
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder .create();
		        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		        // The file goes out as form part "imgName" with file name "profile.jpg"; encoding
		        // leaves that name unchanged since it has no special characters.
		        entityBuilder.addPart("imgName", new FileBody(file, ContentType.create("multipart/form-data"), URLEncoder.encode("profile.jpg", "UTF-8")));
		        final HttpEntity yourEntity = entityBuilder.build();
		        httppost.setEntity(yourEntity);
		        PhotoUploadResponseHandler handler = new PhotoUploadResponseHandler();
		        mHttpClient.execute(httppost , handler);
		        // The body is read inside the handler because the value returned from
		        // handleResponse is discarded.
		        result = handler.getResponseString();
			}catch(Exception ex){
				// The "Error" prefix is how onPostExecute recognises a failed request.
				result = "Error " + ex.getLocalizedMessage();
			}
			mHttpClient.getConnectionManager().shutdown();
			// Only the temp copy goes; rotateBitmap hands back the user's own file when it fails.
			if(file != null && file.exists() && !file.equals(new File(selectedImagePath))){
				file.delete();
			}
	        
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			LogUtil.d("Sam", result);
			showProgressImeadiatly(false);
			// Failure is recognised by a substring match anywhere in the result string.
			if(result.contains("Error")){
				showDialog("Upload Profile Photo", "Have fail!", "OK", null, null, null);
				// Each failure path clears the stored link so later steps do not carry an outdated
				// URL.
				getArguments().putString("CREATE_PHOTO_LINK", null);
			}else{
				try{
					// A body that is not valid JSON for UploaPhotoEntity, or that parses to null,
					// throws and lands in the catch below.
					UploaPhotoEntity resultEntity = new Gson().fromJson(result, UploaPhotoEntity.class);
					if("200".equals(resultEntity.result_code)){
						getArguments().putString("CREATE_PHOTO_LINK", resultEntity.image_url);
						WelletApplication.getApplication().displayImage(resultEntity.image_url, (RoundedImageView)view.findViewById(R.id.create_user_photo));
					}else{
						showDialog("Upload Profile Photo", "Have fail!", "OK", null, null, null);
						getArguments().putString("CREATE_PHOTO_LINK", null);
					}
				}catch(Exception ex){
					showDialog("Upload Profile Photo", "Have fail!", "OK", null, null, null);
					getArguments().putString("CREATE_PHOTO_LINK", null);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Keeps the body of the response it handled; use one per request and read getResponseString
	 * only after execute returns.
	 */
	public static class PhotoUploadResponseHandler implements ResponseHandler<Object>{
		private String responseString;
		@Override
		public Object handleResponse(HttpResponse response) throws IOException {
			HttpEntity r_entity = response.getEntity();
        	// Reads the whole entity into a string using the charset the response declares.
        	responseString = EntityUtils.toString(r_entity);
			return null;
		}
		
		public String getResponseString(){
			return responseString;
		}
	}
}
