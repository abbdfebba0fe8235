package com.prinolix.watch.api.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.utilities.Util;

import java.io.File;
import java.util.List;

/**
 * The purpose of this class is to handle all interaction with the AWS S3 service.  Namely, this is
 * responsible for sending the raw data files to an S3 bucket.  Each local file is deleted once its
 * upload has completed.
 */
public class AWSS3Wrapper {

    private static final String TAG = AWSS3Wrapper.class.getSimpleName();

    /**
     * Starts one upload per file and returns without waiting for any of them. An empty list starts
     * no transfers. Each file is removed only by its own COMPLETED callback, so a file whose
     * upload never completes stays on disk.
     */
    public static void send(Context context, final String carfitUserUUID, List<File> filesToBeSent) {
        CognitoCachingCredentialsProvider credentialsProvider;
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                OmniscientSingleton.getAwsIdentityPoolId(),
                Regions.US_EAST_1
        );

        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
        s3.setEndpoint(Util.serverUrl("https://s3.amazonaws.com"));
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        TransferUtility transferUtility = new TransferUtility(s3, context);

        for (final File file : filesToBeSent) {
            Log.d(TAG, "Uploading: " + carfitUserUUID + "/" + file.getName());

            // The object key is the user UUID, a slash, then the file name, e.g. "abc/trip1.csv".
            // Two files with the same name for the same user get the same key.
            TransferObserver observer = transferUtility.upload(
                    "raw-data.bucket.example",                      /* The bucket to upload to */
                    carfitUserUUID + "/" + file.getName(),          /* The key for the uploaded object. */
                    file                                            /* The file where the data to upload exists */
            );

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED deletes the local file. Every other state leaves it in place.
                    if (state == TransferState.COMPLETED) {
                        Log.d(TAG, "Successfully uploaded: " + carfitUserUUID + "/" + file.getName());
                        file.delete();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    int percentage = bytesTotal == 0 ? 0 : (int) (bytesCurrent/bytesTotal * 100);
                }

                @Override
                public void onError(int id, Exception ex) {
                }

            });
        }
    }
}
