/*
 * Touch listener that turns presses on camera buttons into PTZ (pan, tilt, zoom, iris, focus)
 * commands sent through the video container's connector. On ACTION_DOWN it resolves each button id
 * by resource name, compares it with the touched view's id, and sends the matching command with
 * argument 1. The "auto" button toggles auto-pan, and the isAuto flag it keeps decides what
 * happens on ACTION_UP. On release the listener sends command 0 with argument 0 unless auto-pan is
 * on, so a direction button moves the camera only while it is held.
 */
package com.nordatra.odm.control;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.video.EseeVideoContainer;
import com.nordatra.video.videoconnect;

public class PtzControl implements View.OnTouchListener{
    private Context context;
    private EseeVideoContainer mVideoContainer;
    /**
     * Remembers auto-pan state across touches; while true, releasing any button sends no command,
     * so the camera keeps panning.
     */
    private boolean isAuto=false;
    public int P2pHandler;
    public int channelId;
    public PtzControl(Context context,EseeVideoContainer mVideoContainer){
        this.context=context;
        this.mVideoContainer=mVideoContainer;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The checks below are independent ifs, not else-ifs, so every name lookup runs on each
        // press even after a match.
        int id=v.getId();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                int error=0;
                if(id==MResource.getIdByName(context, "id", "auto")){
                    // The first press starts auto-pan (argument 1) and sets the flag; the next
                    // press stops it (argument 0) and clears the flag.
                    if(!isAuto) {
                        isAuto = true;
                        mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_AUTOPAN,1);
                    }else {
                        isAuto = false;
                        mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_AUTOPAN,0);
                    }
                }
                if(id==MResource.getIdByName(context, "id", "up")){
                    Log.d("MainActivity","Up:"+mVideoContainer.getVideoHandler());
                    // The return code from ptzCtrl is only logged; nothing here checks it or
                    // retries.
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_UP,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "left")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_LEFT,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "down")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_DOWN,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "right")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_RIGHT,1);
                    Log.d("MainActivity","UpError:"+error);

                }
                // The zoom_up button sends JA_PTZ_CMD_ZOOM_OUT, and zoom_down further on sends
                // JA_PTZ_CMD_ZOOM_IN.
                if(id==MResource.getIdByName(context, "id", "zoom_up")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_ZOOM_OUT,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "iris_up")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_IRIS_OPEN,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "focus_up")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_FOCUS_NEAR,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "zoom_down")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_ZOOM_IN,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "iris_down")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_IRIS_CLOSE,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                if(id==MResource.getIdByName(context, "id", "focus_down")){
                    error = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(),videoconnect.JA_PTZ_CMD_FOCUS_FAR,1);
                    Log.d("MainActivity","UpError:"+error);
                }
                break;
            case MotionEvent.ACTION_UP:
                int error1=0;
                // Pressing "auto" to stop auto-pan clears the flag on ACTION_DOWN, so its own
                // release then also sends the 0 command.
                if (!isAuto) {
                    error1 = mVideoContainer.mRenderer.mConnector.ptzCtrl(mVideoContainer.getVideoHandler(), 0, 0);
                    Log.d("MainActivity", "UpError:" + error1);
                }
                break;
        }
        // Consuming every event keeps this listener receiving the ACTION_UP of the same gesture.
        return true;
    }
}
