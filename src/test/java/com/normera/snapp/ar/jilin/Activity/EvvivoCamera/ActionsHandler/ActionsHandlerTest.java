package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ImageTargetHandler.TargetType;
import com.normera.snapp.ar.jilin.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsHandlerTest {
    private final List<String> failures = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final ActionsHandlerDelegate delegate = new ActionsHandlerDelegate() {
        @Override
        public void onHandleActionSuccess(String response, String targetID, String actionID, String requestKey) {
        }

        @Override
        public void onHandleActionFailed(String requestKey) {
            failures.add(requestKey);
        }
    };

    /** The Activity the server's answer leads to. */
    private Intent answer(String json) {
        new ActionsHandler(delegate, activity, "1", "11").handleActionData(json);
        // Null when the answer started no Activity.
        return AppHost.next();
    }

    private Intent handle(String type, String data) {
        return answer("{\"success\":1,\"targetTitle\":\"T\",\"targetImage\":\"http://h/t.png\","
                + "\"actionData\":{\"nid\":\"11\",\"action_title\":\"A\",\"action_type\":\"" + type + "\",\"data\":" + data + "}}");
    }

    @Test
    public void eachActionTypeMapsToItsTarget() throws Exception {
        // Columns: action type, data JSON, expected TargetType, the single expected download path
        // (null means the list must be empty), and the expected first extra item (null means
        // unchecked).
        String[][] cases = {
                {"Video", "{\"url\":\"http://h/v.mp4\"}", "TARGET_IS_VIDEO", "http://h/v.mp4", null},
                {"Slideshow", "{\"url\":[\"http://h/a.png\"],\"caption\":[\"A\"]}", "TARGET_IS_SLIDESHOW", "http://h/a.png", "A"},
                {"Website", "{\"url\":\"http://h/\"}", "TARGET_IS_WEBSITE", null, "http://h/"},
                {"Panorama", "{\"sphere\":\"http://h/s.png\"}", "TARGET_IS_PANORAMA_SPHERE", "http://h/s.png", null},
                {"Panorama", "{\"html\":\"http://h/p.html\"}", "TARGET_IS_PANORAMA_HTML", null, "http://h/p.html"},
                {"Panorama", "{\"zip\":\"http://h/p.zip\"}", "TARGET_IS_PANORAMA_ZIP", "http://h/p.zip", null},
                {"OnTextureVideo", "{\"url\":\"http://h/o.mp4\",\"video_scale\":\"2\",\"translation\":{},\"rotation\":{},"
                        + "\"transparent_video\":\"1\"}", "TARGET_IS_ON_TEXTURE_VIDEO", "http://h/o.mp4", null},
                {"3DObject", "{\"3d_object\":\"http://h/m.wt3\",\"3d_scale\":\"3\",\"3d_animation_name\":\"n\","
                        + "\"translation\":{},\"rotation\":{}}", "TARGET_IS_3D_OBJECT", "http://h/m.wt3", null},
        };
        for (String[] c : cases) {
            Intent intent = handle(c[0], c[1]);
            assertEquals(c[2], TargetType.valueOf(c[2]), intent.getSerializableExtra("targetType"));
            // The download list is always present, even when it is empty.
            assertEquals(c[2], c[3] == null ? 0 : 1, intent.getStringArrayListExtra("downloadPath").size());
            if (c[3] != null) {
                assertEquals(c[3], intent.getStringArrayListExtra("downloadPath").get(0));
            }
            if (c[4] != null) {
                assertEquals(c[4], intent.getStringArrayListExtra("extraData").get(0));
            }
        }
        // For OnTextureVideo, the first extra item is a JSON object that keeps video_scale as the
        // string "2".
        assertEquals("2", new JSONObject(handle(cases[6][0], cases[6][1]).getStringArrayListExtra("extraData").get(0))
                .getString("video_scale"));
        // These types start nothing, yet they must not report a failure either.
        for (String type : new String[]{"Photoframe", "PlayAudio", "RecordAudio"}) {
            assertNull(type, handle(type, "{\"frame\":\"f\",\"url\":\"u\"}"));
        }
        assertTrue(failures.isEmpty());
    }

    @Test
    public void anUnsuccessfulOrUnreadableAnswerFails() {
        assertNull(answer("{\"success\":0}"));
        // An unsuccessful answer reports the fixed key "handleActionData".
        assertEquals("[handleActionData]", failures.toString());

        // Two urls against one caption is rejected, just like an empty answer; with the first case
        // that makes three failures.
        assertNull(handle("Slideshow", "{\"url\":[\"http://h/a.png\",\"http://h/b.png\"],\"caption\":[\"A\"]}"));
        assertNull(answer("{}"));
        assertEquals(3, failures.size());
    }

    @Test
    public void aMissingMapFieldKeepsTheFieldsReadBeforeIt() throws Exception {
        // map_latitude is missing. The title and content read before it are kept, and longitude is
        // dropped even though it was given.
        Intent intent = handle("Map", "{\"map_title\":\"Hill\",\"map_content\":\"c\",\"map_longitude\":\"126\"}");
        JSONObject map = new JSONObject(intent.getStringArrayListExtra("extraData").get(0));
        assertEquals("Hill", map.getString("map_title"));
        assertEquals("c", map.getString("map_content"));
        assertFalse(map.has("map_latitude") || map.has("map_longitude"));
    }
}
