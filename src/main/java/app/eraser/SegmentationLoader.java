/*
 * Uploads a bitmap to a remote segmentation service on a background thread and returns a bitmap
 * the size of the input. loadInBackground encodes the held bitmap as JPEG and posts it as a single
 * multipart file field. It then reads the JSON reply, downloads the image at the address the reply
 * gives, and draws that image at the top-left corner of a new transparent bitmap. The result is a
 * Bitmap on HTTP 200, and null on any other status, on an I/O failure or on a reply without the
 * expected key. The bitmap field is set once in the constructor and only read afterwards.
 */
package app.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentationLoader extends AsyncTaskLoader<Object> {
    public final Bitmap bitmap;

    public SegmentationLoader(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    public Object loadInBackground() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole image is encoded into memory at the highest JPEG quality before the
            // connection is opened, so a large bitmap costs its full encoded size in RAM here.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();
            bos.flush();
            bos.close();

            String url = "https://sdk.photostudio.example/v2/segmentation";
            final String user_agent = "PhotoStudio/2.3.84";
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            // The same boundary string goes in the Content-Type header and in each delimiter line
            // of the body, and the server splits the body on it.
            String boundary = "798626bd293f9a4c0d6fa7364d077009a4efc0";
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", user_agent);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream request = new DataOutputStream(con.getOutputStream());
            request.writeBytes("--" + boundary + "\r\n");
            // The empty line after the disposition header ends the part headers, so the raw JPEG
            // bytes written next are the part's content.
            request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + "image_content.jpeg" + "\"" + "\r\n" + "\r\n");

            request.write(data);

            request.writeBytes("\r\n");
            // A closing delimiter is the boundary with two trailing dashes; it marks the end of
            // the multipart body.
            request.writeBytes("--" + boundary + "--" + "\r\n");

            request.flush();
            request.close();

            // getResponseCode sends the body just written and blocks until the status line
            // arrives, so the network wait happens here.
            int status_code = con.getResponseCode();
            Log.v("ImageSegmentation", String.valueOf(status_code));
            if (status_code == HttpURLConnection.HTTP_OK) {
                InputStreamReader responseStreamReader = new InputStreamReader(con.getInputStream());

                BufferedReader bufferedReader = new BufferedReader(responseStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                // readLine strips line breaks, so a reply spread over several lines is joined into
                // one string before JSON parsing.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                responseStreamReader.close();
                bufferedReader.close();

                // the response names the URL of the segmented image
                JSONObject object = new JSONObject(stringBuilder.toString());
                // If the key is missing, getString throws JSONException, which the catch below
                // turns into a null result.
                String imageURL = object.getString("image_segmentation");
                URL url2 = new URL(imageURL);
                InputStream in = new BufferedInputStream(url2.openStream(), 8192);
                Bitmap mask = BitmapFactory.decodeStream(in);
                in.close();

                // The output takes the source bitmap's size, not the mask's. For a 800x600 source
                // and a 400x300 mask, the mask fills the top-left 400x300 and the remaining pixels
                // stay fully transparent.
                Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(result);
                canvas.drawBitmap(mask, 0, 0, null);
                // The mask is recycled once its pixels are copied, because only result leaves this
                // method.
                mask.recycle();
                return result;

            } else if (status_code == HttpURLConnection.HTTP_BAD_REQUEST) {
                // A 400 reply is only logged and falls through to the null return; no retry
                // happens here.
                Log.v("ImageSegmentation", "Bad Request Error 400 | Retry");
            }

        } catch (IOException io) {
            Log.v("ImageSegmentation", "Input\\Output Exception");
            Log.v("ImageSegmentation", io.getMessage());

        } catch (JSONException e) {
            Log.v("ImageSegmentation", "JSON Exception");
            Log.v("ImageSegmentation", e.getMessage());
        }
        // Reached for every path except HTTP 200, so callers must treat null as failure.
        return null;
    }
}
