package com.cylara.mobiaudit;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.SizeSelector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the device camera (Robolectric has none for CameraView): the view lays out as in
 * its editor mode, opens at once, and hands its listeners a still or a video whose bytes are those
 * of {@link #scene}, the file put in front of the lens. Registered for every Robolectric run of the
 * app (tests and the launcher) in robolectric.properties, with com.otaliastudios.cameraview
 * instrumented.
 */
@Implements(value = CameraView.class, isInAndroidSdk = false)
public class ShadowCameraView extends ShadowViewGroup {

	/** What the lens sees: a JPEG for stills, a clip for videos. */
	public static File scene;

	@RealObject
	private CameraView realView;
	private final List<CameraListener> listeners = new ArrayList<>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private boolean opened;
	private Facing facing = Facing.BACK;
	private Location location;
	private File videoFile;

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs) {
		try {
			// Engine and preview need a camera: the view is set up as in its editor mode.
			Field inEditor = CameraView.class.getDeclaredField("mInEditor");
			inEditor.setAccessible(true);
			inEditor.setBoolean(realView, true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void open() {
		opened = true;
	}

	@Implementation
	protected void close() {
		opened = false;
	}

	@Implementation
	protected void destroy() {
		opened = false;
		listeners.clear();
	}

	@Implementation
	protected boolean isOpened() {
		return opened;
	}

	@Implementation
	protected void addCameraListener(CameraListener listener) {
		listeners.add(listener);
	}

	@Implementation
	protected Facing getFacing() {
		return facing;
	}

	@Implementation
	protected void setFacing(Facing facing) {
		this.facing = facing;
	}

	@Implementation
	protected void setLocation(Location location) {
		this.location = location;
	}

	@Implementation
	protected void takePicture() {
		if (!opened) {
			return;
		}
		try {
			Map<String, Object> fields = new HashMap<>();
			fields.put("data", Files.readAllBytes(scene.toPath()));
			fields.put("location", location);
			PictureResult result = result(PictureResult.class, fields);
			post(listener -> listener.onPictureTaken(result));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void takeVideo(File file) {
		if (opened) {
			videoFile = file;
		}
	}

	@Implementation
	protected boolean isTakingVideo() {
		return videoFile != null;
	}

	@Implementation
	protected void stopVideo() {
		if (videoFile == null) {
			return;
		}
		try {
			Files.copy(scene.toPath(), videoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			VideoResult result = result(VideoResult.class, Collections.singletonMap("file", videoFile));
			videoFile = null;
			post(listener -> listener.onVideoTaken(result));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void setMode(Mode mode) {
	}

	@Implementation
	protected void setVideoSize(SizeSelector selector) {
	}

	@Implementation
	protected void setAudio(Audio audio) {
	}

	@Implementation
	protected void setAudioBitRate(int bitRate) {
	}

	@Implementation
	protected void setVideoBitRate(int bitRate) {
	}

	@Implementation
	protected void setVideoCodec(VideoCodec codec) {
	}

	@Implementation
	protected void setPlaySounds(boolean playSounds) {
	}

	/** Hands the result to the listeners on the main thread, as the view does. */
	private void post(Consumer<CameraListener> result) {
		ui.post(() -> new ArrayList<>(listeners).forEach(result));
	}

	/**
	 * A result as the engine builds it: its package-private stub filled (facing and the given
	 * fields), then the result made from that stub.
	 */
	private <T> T result(Class<T> resultClass, Map<String, Object> fields) throws ReflectiveOperationException {
		Class<?> stubClass = Class.forName(resultClass.getName() + "$Stub", true, resultClass.getClassLoader());
		Constructor<?> stubConstructor = stubClass.getDeclaredConstructor();
		stubConstructor.setAccessible(true);
		Object stub = stubConstructor.newInstance();
		stubClass.getField("facing").set(stub, facing);
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			stubClass.getField(field.getKey()).set(stub, field.getValue());
		}
		Constructor<T> constructor = resultClass.getDeclaredConstructor(stubClass);
		constructor.setAccessible(true);
		return constructor.newInstance(stub);
	}
}
