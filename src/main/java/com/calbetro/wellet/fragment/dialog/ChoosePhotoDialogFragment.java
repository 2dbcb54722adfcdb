/*
 * Asks whether to pick a picture from the gallery or take a new one, then starts the matching
 * activity through the hosting activity. The result therefore goes to that activity's
 * onActivityResult, with request code 1 for the gallery and 2 for the camera.
 */
package com.calbetro.wellet.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.UploadImageHelper;

public class ChoosePhotoDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose photo")
                .setItems(new String[]{"Image Gallery", "Take Photo"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d("Alex", which + "");
                        switch (which) {
                            case 0:
                                Intent intent = new Intent();
                                // Any image type is accepted, and the chooser lets the user pick
                                // which app supplies it.
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                                break;
                            case 1:
                                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                Uri imageUri = UploadImageHelper.getOutputMediaFileUri(1);
                                // With EXTRA_OUTPUT, the camera writes the photo to imageUri. The
                                // URI is also kept in the application object, so the activity can
                                // find the file when request code 2 comes back, because the camera
                                // result then need not carry it.
                                camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                WelletApplication.getApplication().setTakePicture(imageUri);
                                getActivity().startActivityForResult(camera, 2);
                                break;
                            default:
                                break;
                        }
                    }
                });

        return builder.create();
    }

}
