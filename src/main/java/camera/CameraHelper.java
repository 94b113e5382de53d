package camera;

import android.hardware.Camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The device's cameras, for the page's choice of barcode camera.
 */
public class CameraHelper {

	public static ArrayList<Camera.CameraInfo> getCameraInfos() {
		ArrayList<Camera.CameraInfo> infos = new ArrayList<>();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			infos.add(info);
		}
		return infos;
	}

	public static String facingName(int facing) {
		return facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
	}

	public static boolean isValidFacing(String facing) {
		return "front".equals(facing) || "back".equals(facing);
	}

	/**
	 * [{"id":0,"facing":"back","orientation":90}, ...]
	 */
	public static String getCamerasJson() {
		JSONArray cameras = new JSONArray();
		ArrayList<Camera.CameraInfo> infos = getCameraInfos();
		try {
			for (int i = 0; i < infos.size(); i++) {
				JSONObject camera = new JSONObject();
				camera.put("id", i);
				camera.put("facing", facingName(infos.get(i).facing));
				camera.put("orientation", infos.get(i).orientation);
				cameras.put(camera);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cameras.toString();
	}
}
