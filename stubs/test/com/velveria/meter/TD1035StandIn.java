/*
 * Stand-in for the TD-1035 thermometer, the device itself. It plays the meter on Robolectric's
 * Bluetooth: it answers LE scans under its name and address, accepts the GATT link, sends
 * temperature (0x2A1C) and battery (0x2A19) notifications, holds the stored readings that the
 * library stand-in's meter commands read, and can drop the link. Everything it holds or sends is
 * the caller's input.
 */
package com.velveria.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.velveria.pclinklibrary.meter.MeterChannel;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TD1035StandIn implements MeterChannel {

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }

    public static final UUID TEMPERATURE_MEASUREMENT = uuid(0x2A1C);
    public static final UUID BATTERY_LEVEL = uuid(0x2A19);

    private final String mAddress;
    private final String mName;
    private final String mSerialNumber;
    private final List<TemperatureRecord> mStoredRecords = new ArrayList<TemperatureRecord>();
    private Date mClock;
    private int mUnit;
    private int mInterval;
    private BluetoothGatt mGatt;
    private int mLinks;
    private volatile CountDownLatch mAnswers;
    private boolean mOtherDevice;
    private BluetoothGattCharacteristic mTemperature;
    private BluetoothGattCharacteristic mBattery;

    public TD1035StandIn(String address, String name, String serialNumber) {
        mAddress = address;
        mName = name;
        mSerialNumber = serialNumber;
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    }

    /** A reading kept in the meter's memory; the memory holds the newest first. */
    public void storeReading(Date time, double celsius) {
        TemperatureRecord record = new TemperatureRecord(time, celsius, ByteBuffer.allocate(8).putLong(time.getTime()).array());
        int i = 0;
        while (i < mStoredRecords.size() && mStoredRecords.get(i).getMeasureTime().after(time)) {
            i++;
        }
        mStoredRecords.add(i, record);
    }

    /** A device under this name and address that does not answer a meter's commands. */
    public TD1035StandIn asOtherDevice() {
        mOtherDevice = true;
        return this;
    }

    /** Switched on: it advertises to every running LE scan. */
    public void switchOn() {
        if (!mOtherDevice) {
            MeterChannel.DEVICES.put(mAddress, this);
        }
        BluetoothDevice device = getDevice();
        shadowOf(device).setName(mName);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Whether a phone has opened a GATT link to the meter that it has not accepted yet. */
    public boolean isLinkRequested() {
        return shadowOf(getDevice()).getBluetoothGatts().size() > mLinks;
    }

    /** Accepts the GATT link the phone opened last: thermometer and battery services, then connected. */
    public void acceptLink() {
        List<BluetoothGatt> gatts = shadowOf(getDevice()).getBluetoothGatts();
        mGatt = gatts.get(gatts.size() - 1);
        mLinks = gatts.size();

        BluetoothGattService thermometer = new BluetoothGattService(uuid(0x1809), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mTemperature = new BluetoothGattCharacteristic(TEMPERATURE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        mTemperature.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        thermometer.addCharacteristic(mTemperature);

        BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mBattery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mBattery.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        battery.addCharacteristic(mBattery);

        shadowOf(mGatt).addDiscoverableService(thermometer);
        shadowOf(mGatt).addDiscoverableService(battery);
        shadowOf(mGatt).getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
    }

    /** A live reading: the 13-byte temperature frame (°C, time stamp with the year from 2000). */
    public void sendReading(Date time, double celsius) {
        int mantissa = (int) Math.round(celsius * 100);
        sendTemperatureFrame(time, mantissa);
    }

    /** The meter's own low (0x1111) or high (0xEEEE) marks in place of a temperature. */
    public void sendTemperatureFrame(Date time, int mantissa) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        byte[] frame = {0x02, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) 0xFE,
                (byte) (c.get(Calendar.YEAR) - 2000), 0, (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), 0x03};
        notify(mTemperature, frame);
    }

    public void sendBatteryLevel(int level) {
        notify(mBattery, new byte[]{(byte) level});
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic);
    }

    /** The link drops as when the meter is switched off: the phone sees the ACL link go. */
    public void dropLink() {
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    public int getUnit() {
        return mUnit;
    }

    public int getInterval() {
        return mInterval;
    }

    public Date getClock() {
        return mClock;
    }

    /** The meter keeps the phone's memory commands waiting until answer() is called. */
    public void holdAnswers() {
        mAnswers = new CountDownLatch(1);
    }

    public void answer() {
        mAnswers.countDown();
    }

    private void awaitAnswer() {
        try {
            if (mAnswers != null) {
                mAnswers.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getSerialNumber() {
        awaitAnswer();
        return mSerialNumber;
    }

    @Override
    public List<TemperatureRecord> getStoredRecords() {
        awaitAnswer();
        return mStoredRecords;
    }

    @Override
    public void setClock(Date date) {
        mClock = date;
    }

    @Override
    public void setUnit(int unit) {
        mUnit = unit;
    }

    @Override
    public void setInterval(int seconds) {
        mInterval = seconds;
    }
}
