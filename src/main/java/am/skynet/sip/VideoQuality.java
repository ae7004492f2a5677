/*
 * Picks a Linphone video resolution and frame rate that stay within per-codec limits and match
 * what the active camera and Android encoders can produce. apply takes the smallest ceiling from
 * ceiling across the enabled payload types and reads output sizes from the first camera whose
 * facing matches the core's video device name. It keeps encoder capabilities for the enabled
 * codecs, matched through androidMime, and chooses the largest camera size under the ceiling that
 * an encoder or a Linphone video definition accepts. Any exception is logged rather than thrown.
 */
package am.skynet.sip;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoDefinition;

final class VideoQuality {
    static void apply(Context ctx, Core core) {
        try {
            // Smallest resolution ceiling and frame rate across the enabled video codecs.
            int maxWidth = 0;
            int maxHeight = 0;
            float minFps = 0f;
            StringBuilder codecSummary = new StringBuilder();
            for (PayloadType pt : core.getVideoPayloadTypes()) {
                if (!pt.enabled()) continue;
                int[] cap = ceiling(pt.getMimeType());
                if (codecSummary.length() > 0) codecSummary.append(' ');
                codecSummary.append(pt.getMimeType()).append("<=").append(cap[0]).append("x").append(cap[1]).append("/").append(cap[2]).append("fps[").append(pt.getEncoderDescription() == null ? "?" : pt.getEncoderDescription()).append("]");
                // Compares by area, with long casts so the products cannot overflow int; with H264
                // (1280x720, 921600) and AV1 (640x480, 307200) enabled, AV1's 640x480 becomes the
                // ceiling.
                if (maxWidth == 0 || (long) cap[0] * cap[1] < (long) maxWidth * maxHeight) {
                    maxWidth = cap[0];
                    maxHeight = cap[1];
                }
                // Zero acts as "not yet set"; every ceiling currently returns 30, so minFps ends
                // at 30.
                if (minFps == 0f || cap[2] < minFps) minFps = cap[2];
            }
            // No enabled video codec leaves the sentinel at zero, so a 640x480 at 30 fps ceiling
            // is used.
            if (maxWidth == 0) {
                maxWidth = 640;
                maxHeight = 480;
                minFps = 30f;
            }
            // Facing is guessed from substrings of the lowercased device name; anything without
            // "front" or "external" is treated as a back camera.
            String device = core.getVideoDevice().toLowerCase(Locale.ROOT);
            CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            int lensFacing = device.contains("front") ? CameraCharacteristics.LENS_FACING_FRONT :
                    device.contains("external") ? CameraCharacteristics.LENS_FACING_EXTERNAL :
                            CameraCharacteristics.LENS_FACING_BACK;
            Size[] sizes = null;
            // Only the first camera with matching facing is read: the loop breaks even when its
            // configuration map is null, leaving sizes null.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != lensFacing) continue;
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (orientation != null && orientation == -1) continue;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                break;
            }
            List<MediaCodecInfo.VideoCapabilities> encoders = new ArrayList<>();
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                // androidMime returns an empty string for unmapped codecs, which no supported type
                // equals, so those codecs add no encoder capabilities.
                for (String type : info.getSupportedTypes()) {
                    boolean used = false;
                    for (PayloadType pt : core.getVideoPayloadTypes()) {
                        if (pt.enabled() && type.equalsIgnoreCase(androidMime(pt.getMimeType()))) used = true;
                    }
                    if (!used) continue;
                    // A failing capability query for one type is swallowed so the remaining
                    // encoders are still collected.
                    try {
                        MediaCodecInfo.VideoCapabilities capabilities = info.getCapabilitiesForType(type).getVideoCapabilities();
                        if (capabilities != null) encoders.add(capabilities);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            int bestWidth = 0;
            int bestHeight = 0;
            int smallestWidth = 0;
            int smallestHeight = 0;
            if (sizes != null) {
                for (Size capture : sizes) {
                    // Sizes are normalised to landscape, so a 720x1280 output is compared as
                    // 1280x720 against the landscape ceiling.
                    int candidateWidth = Math.max(capture.getWidth(), capture.getHeight());
                    int candidateHeight = Math.min(capture.getWidth(), capture.getHeight());
                    // The smallest size is tracked before the ceiling check, so it is known even
                    // when every size is too large or unsupported.
                    if (smallestWidth == 0 || (long) candidateWidth * candidateHeight < (long) smallestWidth * smallestHeight) {
                        smallestWidth = candidateWidth;
                        smallestHeight = candidateHeight;
                    }
                    if (candidateWidth > maxWidth || candidateHeight > maxHeight) continue;
                    boolean supported = false;
                    for (MediaCodecInfo.VideoCapabilities encoder : encoders) {
                        if (encoder.isSizeSupported(candidateWidth, candidateHeight)) supported = true;
                    }
                    // Without a matching hardware encoder, a size still counts if Linphone lists
                    // an exactly equal video definition.
                    if (!supported) {
                        for (VideoDefinition definition : Factory.instance().getSupportedVideoDefinitions()) {
                            if (definition.getWidth() == candidateWidth && definition.getHeight() == candidateHeight) supported = true;
                        }
                    }
                    // Strictly larger area replaces the current best, so among equal areas the
                    // first listed size is kept.
                    if (supported && (long) candidateWidth * candidateHeight > (long) bestWidth * bestHeight) {
                        bestWidth = candidateWidth;
                        bestHeight = candidateHeight;
                    }
                }
            }
            // When nothing passed the support checks, the smallest camera size is used as long as
            // it fits the ceiling.
            if (bestWidth == 0 && smallestWidth != 0 && smallestWidth <= maxWidth && smallestHeight <= maxHeight) {
                bestWidth = smallestWidth;
                bestHeight = smallestHeight;
            }
            // The frame rate is applied even when no size is chosen and the method returns early.
            core.setPreferredFramerate(minFps);
            if (bestWidth == 0) {
                Log.w("SKYNET-VIDEO", "No camera size within " + maxWidth + "x" + maxHeight + "; retaining negotiated default, fps=" + minFps + " codecs=" + codecSummary);
                return;
            }
            core.setPreferredVideoDefinition(Factory.instance().createVideoDefinition(bestWidth, bestHeight));
            Log.i("SKYNET-VIDEO", "camera=" + device + " codec_ceiling=" + maxWidth + "x" + maxHeight + " requested=" + bestWidth + "x" + bestHeight + " fps=" + minFps + " codecs=" + codecSummary);
        } catch (Exception e) {
            Log.w("SKYNET-VIDEO", "Unable to select a codec-safe camera size", e);
        }
    }

    /**
     * Returns {width, height, fps}; codecs other than H264, H265 and VP8 get 640x480 at 30 fps.
     */
    private static int[] ceiling(String mime) {
        if (mime.equalsIgnoreCase("AV1")) return new int[]{640, 480, 30};
        if (mime.equalsIgnoreCase("H264") || mime.equalsIgnoreCase("H265") || mime.equalsIgnoreCase("VP8"))
            return new int[]{1280, 720, 30};
        return new int[]{640, 480, 30};
    }

    /**
     * Maps Linphone codec names to Android MediaCodec MIME types, case-insensitively.
     */
    private static String androidMime(String mime) {
        return mime.equalsIgnoreCase("H264") ? "video/avc" :
                mime.equalsIgnoreCase("H265") ? "video/hevc" :
                        mime.equalsIgnoreCase("AV1") ? "video/av01" :
                                mime.equalsIgnoreCase("VP8") ? "video/x-vnd.on2.vp8" : "";
    }
}
