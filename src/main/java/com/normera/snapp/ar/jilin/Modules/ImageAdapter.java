/*
 * Pages through local image files for a ViewPager. Each page is inflated from slideshow_item and
 * holds a caption and a GestureImageView sized to the given screen dimensions. setImageData must
 * run before the pager asks for the count or a page, since both lists are read by position. A
 * touch-down on any image shows every caption wrapper and restarts a five-second one-shot timer,
 * and when it fires, the Handler hides them all. The constructor already starts that timer, so
 * captions hide five seconds after creation unless touched.
 */
package com.normera.snapp.ar.jilin.Modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normera.snapp.ar.jilin.Activity.FileHandler.FileHandler;
import com.normera.snapp.ar.jilin.R;
import com.polites.android.GestureImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ImageAdapter extends PagerAdapter
{
    private final String TAG = "ImageAdapter";
    private LayoutInflater inflater;
    private Context mContext;
    private ArrayList<String> imagePath;
    private ArrayList<String> imageCaption;
    private View itemView;
    private int screenWidth, screenHeight;
    /**
     * Collects the caption wrapper of every page instantiated; destroyItem removes a page's entry.
     */
    private ArrayList<RelativeLayout> textViewWrapper = new ArrayList<RelativeLayout>();
    private Timer timer = null;
    /**
     * Timer threads must not touch views, so the TimerTask only posts a message. The hiding runs
     * in handleMessage on the looper of the thread that created the adapter.
     */
    private Handler timerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            setTextWrapperVisibility(false);
        }
    };

    public ImageAdapter(Context context, int width, int height)
    {
        Log.i(TAG, "[" + TAG + "]");
        this.mContext = context;
        this.screenWidth = width;
        this.screenHeight = height;
        startTimer();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Cancelling first keeps at most one pending hide, so each touch moves the hide to five
     * seconds after the latest touch.
     */
    private void startTimer() {
        stopTimer();
        // A daemon thread, so a pending timer does not keep the process alive.
        timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.obtainMessage().sendToTarget();
            }
        };
        timer.schedule(timerTask, 5000);
    }

    private void setTextWrapperVisibility(boolean visibility) {
        for (int i=0; i < textViewWrapper.size(); i++) {
            RelativeLayout wrapper = textViewWrapper.get(i);
            if (visibility) wrapper.setVisibility(View.VISIBLE);
            else wrapper.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // new image data is shown.
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        return imagePath.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemView = inflater.inflate(R.layout.slideshow_item, container, false);
        textViewWrapper.add((RelativeLayout) itemView.findViewById(R.id.slideShowCaptionWrapper));
        TextView textView = (TextView) itemView.findViewById(R.id.slideShowCaption);
        // Literal backslash-n sequences in the caption text become real line breaks.
        String captionString = imageCaption.get(position).replace("\\n", "\n");
        textView.setText(captionString);
        GestureImageView imgView = (GestureImageView) itemView.findViewById(R.id.slideShowImg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);

        imgView.setPadding(0, 0, 0, 0);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgView.setLayoutParams(params);
        File imgFile = new File(imagePath.get(position));
        // A missing file leaves the page without an image, but the page is still added to the
        // container.
        if (imgFile.exists())
        {
            try {
                Bitmap bitmap = FileHandler.createBitmapWithSampleSize(imgFile.getAbsolutePath(),
                        screenWidth, screenHeight);
                imgView.setImageBitmap(bitmap);
                imgView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean retValue = false;
                        int eventAction = event.getAction();
                        // Only ACTION_DOWN is consumed. Every later event returns false and falls
                        // through to the view's own touch handling.
                        switch (eventAction) {
                            case MotionEvent.ACTION_DOWN:
                                setTextWrapperVisibility(true);
                                startTimer();
                                retValue = true;
                                break;
                        }
                        return retValue;
                    }
                });
                System.gc();
            } catch (OutOfMemoryError ex) {
                System.gc();
                ex.printStackTrace();
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Assumes the root of slideshow_item is a RelativeLayout. Removing its wrapper keeps the
        // timer from touching a destroyed page.
        RelativeLayout viewLayout = (RelativeLayout) object;
        textViewWrapper.remove(viewLayout.findViewById(R.id.slideShowCaptionWrapper));
        container.removeView(viewLayout);
    }

    /**
     * Stores the given lists without copying them. caption needs at least as many entries as path,
     * because instantiateItem reads a caption at every image position.
     */
    public void setImageData(ArrayList<String> path, ArrayList<String> caption)
    {
        imagePath = path;
        imageCaption = caption;

    }
}
