package com.lanretro.aquasmart.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.activity.WaterStatusBar;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.listener.TitleListner;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

/**
 * Software upgrade: shows the device's firmware version (8004, or the six digits a device in boot
 * mode answers with) and the one this app expects, then sends the file APP_FILE_PATH/VERSION.bin:
 * 8003 with its CRC-32 and the version, then the image in frames "~" + 4-digit number + bytes as
 * hex + "^" and an empty end frame, each acknowledged by "~OKnnnn^" ("~NKnnnn^": send it again,
 * "~CEnnnn^": CRC mismatch). When the end frame is accepted the home screen restarts.
 */
public class FirmwareFragment extends Fragment implements IUpdateUiListener {

    public static final int FRAME_SIZE = 256;
    private static final int FRAME_RETRIES = 3;

    private TextView tv_device_version, tv_status;
    private ProgressBar pb_upgrade;
    private Button btn_upgrade;
    private String appVersion;
    private File firmwareFile;
    private byte[] image;
    /**
     * The frame waiting for its acknowledgement; 0 while 8003 waits, -1 when nothing is sent.
     */
    private int frameNumber = -1;
    private int retries;
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware, container, false);
        tv_device_version = view.findViewById(R.id.tv_device_version);
        tv_status = view.findViewById(R.id.tv_status);
        pb_upgrade = view.findViewById(R.id.pb_upgrade);
        btn_upgrade = view.findViewById(R.id.btn_upgrade);
        // The series the splash saved from the device's version picks the version expected.
        String series = getActivity().getSharedPreferences(getString(R.string.Aqua_Firmware_Details), Context.MODE_PRIVATE)
                .getString(getString(R.string.firmareSeries), "1");
        appVersion = getString(series.equals("2") ? R.string.serverVersionSeries2 : R.string.serverVersion);
        firmwareFile = new File(ConstantUtil.APP_FILE_PATH, appVersion + ".bin");
        ((TextView) view.findViewById(R.id.tv_app_version)).setText(getString(R.string.appFirmwareVersion, appVersion));
        ((TextView) view.findViewById(R.id.tv_file_name)).setText(getString(R.string.firmwareFile, firmwareFile.getPath()));
        tv_device_version.setText(getString(R.string.deviceFirmwareVersion, ""));
        btn_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (TitleListner titleListner : AquasmartApplication.getInstance().getUIListeners(TitleListner.class)) {
            titleListner.onTitleChanged(getString(R.string.software_upgrade));
        }
        AquasmartApplication.getInstance().addUIListener(IUpdateUiListener.class, this);
        USBBroadcastReceiver.write(PacketsUrl.firmwareVersion());
    }

    @Override
    public void onPause() {
        super.onPause();
        AquasmartApplication.getInstance().removeUIListener(IUpdateUiListener.class, this);
        if (frameNumber >= 0) {
            upgradeFailed();
        }
    }

    private void startUpgrade() {
        try {
            FileInputStream in = new FileInputStream(firmwareFile);
            image = new byte[(int) firmwareFile.length()];
            int read = 0;
            while (read < image.length) {
                read += in.read(image, read, image.length - read);
            }
            in.close();
        } catch (Exception e) {
            Logger.e("FirmwareFragment", e.toString());
            Toast.makeText(getActivity(), getString(R.string.firmwareFileMissing, firmwareFile.getPath()), Toast.LENGTH_LONG).show();
            return;
        }
        btn_upgrade.setEnabled(false);
        pb_upgrade.setMax((image.length + FRAME_SIZE - 1) / FRAME_SIZE + 1);
        pb_upgrade.setProgress(0);
        tv_status.setText(getString(R.string.firmwareSending, 0));
        frameNumber = 0;
        restartTimer();
        USBBroadcastReceiver.write(PacketsUrl.firmwareUpdate(crc(image), appVersion));
    }

    /**
     * CRC-32 of the image, as 8 upper-case hex digits.
     */
    public static String crc(byte[] image) {
        CRC32 crc32 = new CRC32();
        crc32.update(image);
        return String.format("%08X", crc32.getValue());
    }

    /**
     * Frame number (from 1) of the image: its FRAME_SIZE bytes as hex; past the end, the empty end
     * frame.
     */
    public static String frame(byte[] image, int number) {
        StringBuilder frame = new StringBuilder(String.format("~%04d", number));
        for (int i = (number - 1) * FRAME_SIZE; i < Math.min(number * FRAME_SIZE, image.length); i++) {
            frame.append(String.format("%02X", image[i] & 0xFF));
        }
        return frame.append("^").toString();
    }

    private void sendFrame(int number) {
        frameNumber = number;
        restartTimer();
        USBBroadcastReceiver.write(frame(image, number));
    }

    @Override
    public void onPacketReceived(final String packets) {
        final String cmd = Util.getJsonDataByField("cmd", packets);
        final String data = Util.getJsonDataByField("data", packets);
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (cmd.equals(CommandUtil.cmd_get_fw_version)) {
                    tv_device_version.setText(getString(R.string.deviceFirmwareVersion, data));
                } else if (packets.length() == 6 && TextUtils.isDigitsOnly(packets)) {
                    // A device in boot mode answers with its version's digits.
                    tv_device_version.setText(getString(R.string.deviceFirmwareVersion, packets));
                } else if (cmd.equals(CommandUtil.cmd_fw_update) && frameNumber == 0) {
                    if (data.equals("0")) {
                        retries = 0;
                        sendFrame(1);
                    } else {
                        upgradeFailed();
                    }
                } else if (packets.length() == 8 && packets.startsWith("~") && packets.endsWith("^") && frameNumber > 0
                        && packets.substring(3, 7).equals(String.format("%04d", frameNumber))) {
                    onFrameStatus(packets.substring(1, 3));
                }
            }
        });
    }

    private void onFrameStatus(String code) {
        boolean endFrame = (frameNumber - 1) * FRAME_SIZE >= image.length;
        if (code.equals("OK") && endFrame) {
            cancelTimer();
            frameNumber = -1;
            tv_status.setText(R.string.firmwareUpgraded);
            Toast.makeText(getActivity(), R.string.firmwareUpgraded, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getActivity(), WaterStatusBar.class);
            intent.putExtra(ConstantUtil.CLIENT_KEY, ConstantUtil.Firmware_Upgraded);
            startActivity(intent);
            getActivity().finish();
        } else if (code.equals("OK")) {
            retries = 0;
            pb_upgrade.setProgress(frameNumber);
            tv_status.setText(getString(R.string.firmwareSending, frameNumber * 100 / pb_upgrade.getMax()));
            sendFrame(frameNumber + 1);
        } else if (code.equals("NK") && ++retries <= FRAME_RETRIES) {
            sendFrame(frameNumber);
        } else {
            upgradeFailed();
        }
    }

    private void upgradeFailed() {
        cancelTimer();
        frameNumber = -1;
        btn_upgrade.setEnabled(true);
        tv_status.setText(R.string.firmwareFailed);
        Toast.makeText(getActivity(), R.string.firmwareFailed, Toast.LENGTH_LONG).show();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Each step waits at most 10 s for the device.
     */
    private void restartTimer() {
        cancelTimer();
        countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                countDownTimer = null;
                if (getActivity() != null && frameNumber >= 0) {
                    upgradeFailed();
                }
            }
        }.start();
    }
}
