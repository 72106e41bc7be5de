/*
 * Sends a report as a multipart POST in the background, turning each params entry into a text
 * part. When imgPath is set, the image is decoded at a reduced sample size, rotated per its EXIF
 * orientation, scaled so its longer side is 1024 px, compressed to JPEG and added as
 * "report[picture]". The outcome is REPORTING_OK only for HTTP 200, and REPORTING_ERROR for any
 * other status or any exception. It is stored in errorType and handed to the handler in
 * onPostExecute on the UI thread.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReportingTask extends AsyncTask {

    public static final int REPORTING_ERROR = 1;
    public static final int REPORTING_OK = 2;
    private HashMap<String, String> params;
    private ReportingTaskCompletionHandler reportingTaskCompletionHandler;
    private Integer errorType;
    private String imgPath;
    private Context context;
    /**
     * The builder belongs to the task, and an AsyncTask can execute only once, so parts from
     * different sends never mix.
     */
    private MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

    public ReportingTask(Context context, HashMap<String, String> params, ReportingTaskCompletionHandler listener, String imgPath) {
        this.params = params;
        this.reportingTaskCompletionHandler = listener;
        this.imgPath = imgPath;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        HttpClient httpClient = new DefaultHttpClient();
        // The endpoint path includes the app_id string resource.
        HttpPost httpPost = new HttpPost("https://www.reports-portal.example//business_pages/" + this.context.getString(R.string.app_id) + "/reports");
        try {
            httpPost.addHeader("http.protocol.content-charset", Consts.UTF_8.toString());

            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each value is added as a text body labelled application/json.
                multipartEntityBuilder.addPart(entry.getKey(), new StringBody(entry.getValue(), ContentType.APPLICATION_JSON));
            }

            if (imgPath != null) {

                Matrix matrix = new Matrix();
                // Rotation goes into the matrix first, so the scale added later applies to the
                // rotated image; rotating does not change which side is longer.
                matrix.postRotate(getImageOrientation(imgPath));



                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPath, bmOptions);
                // Ratios to 300 px are rounded up, and the larger one becomes inSampleSize.
                // Example: for 4000x3000, photoW is 14 and photoH is 10, so the sample size is 14,
                // which the decoder rounds down to a power of two (8), giving about 500x375.
                int photoH = (int)Math.ceil(bmOptions.outHeight / 300f);
                int photoW = (int)Math.ceil(bmOptions.outWidth / 300f);

                // Determine how much to scale down the image
                if(photoH > 1 || photoW > 1){
                    if(photoH > photoW){
                        bmOptions.inSampleSize = photoH;
                    } else {
                        bmOptions.inSampleSize = photoW;
                    }
                }

                // Decode the image file into a Bitmap
                bmOptions.inJustDecodeBounds = false;

                Bitmap myBitmap = BitmapFactory.decodeFile(imgPath,bmOptions);

                // Continuing the example, 1024 / 500 gives a scale of 2.048, so the 500x375 bitmap
                // becomes 1024x768; images smaller than 1024 px are enlarged.
                float scale = (1024f / (myBitmap.getWidth() > myBitmap.getHeight() ? myBitmap.getWidth() : myBitmap.getHeight()));
                matrix.postScale(scale, scale);

                Bitmap bmpRotated = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
                        matrix, true);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 75, held in memory; imgPath is used as the part's file name.
                bmpRotated.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                ByteArrayBody byteArrayBody = new ByteArrayBody(byteArray, imgPath);
                multipartEntityBuilder.addPart("report[picture]", byteArrayBody);
            }
            httpPost.setEntity(multipartEntityBuilder.build());
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Any status other than 200, including other 2xx codes, counts as an error.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                errorType = REPORTING_OK;
            } else {
                errorType = REPORTING_ERROR;
            }
        } catch (Exception e) {
            errorType = REPORTING_ERROR;
            e.printStackTrace();
        }
        // Exceptions are caught above, so the connection manager is shut down on both success and
        // failure.
        httpClient.getConnectionManager().shutdown();
        return null;
    }

    @Override
    protected void onPostExecute(Object param) {
        // Runs on the UI thread after doInBackground and passes errorType to the handler.
        this.reportingTaskCompletionHandler.reportingTaskHandler(errorType);
    }

    /**
     * Maps EXIF orientations 90, 180 and 270 to degrees; any other value, mirrored orientations
     * included, and any read error give 0.
     */
    private int getImageOrientation(String imagePath){
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);
            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }
}
