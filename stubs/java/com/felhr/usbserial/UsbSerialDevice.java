package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * A small working replacement for the UsbSerial library's device class (the library is not served
 * here): a CDC serial port on a UsbDeviceConnection. It finds the bulk IN and OUT endpoints, claims
 * their interface, sets the line by CDC control transfers, writes with bulkTransfer on OUT and reads
 * on a thread that loops bulkTransfer on IN and hands each chunk to the callback.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int CDC_CONTROL_LINE_ON = 0x0003;
    private static final int TIMEOUT = 100;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    // baud rate (little endian), stop bits (0 = 1), parity (0 = none), data bits
    private final byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08};
    private volatile boolean working;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    /** Returns null when the device has no interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        working = true;
        setLineCoding();
        control(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, null);
        return true;
    }

    @Override
    public void write(byte[] buffer) {
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, TIMEOUT);
    }

    @Override
    public int read(final UsbReadCallback mCallback) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16 * 1024];
                while (working) {
                    int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT);
                    if (n > 0) {
                        byte[] chunk = new byte[n];
                        System.arraycopy(buffer, 0, chunk, 0, n);
                        mCallback.onReceivedData(chunk);
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "UsbSerialRead");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    @Override
    public void close() {
        working = false;
        control(CDC_SET_CONTROL_LINE_STATE, 0, null);
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == STOP_BITS_1 ? 0 : 2);
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    @Override
    public void setFlowControl(int flowControl) {
        // CDC ACM has no flow control request; only "off" is used.
    }

    private void setLineCoding() {
        control(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    private void control(int request, int value, byte[] data) {
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, request, value, usbInterface.getId(),
                data, data == null ? 0 : data.length, TIMEOUT);
    }
}
