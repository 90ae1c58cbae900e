/*
 * Reads the phone's address and netmask from the Wi-Fi DHCP data, then probes each host number of
 * the subnet on a pool of 64 threads. A probe that finds a host, by isReachable or by an ARP
 * entry, adds it to the shared list and the on-screen list; every probe also moves the progress
 * bar by one. A host that matches any of the search values from the starting intent becomes
 * ConstantUtil.stationModeIP. When the pool has finished, or after five minutes, the list goes
 * back to the caller and the screen closes.
 */
package com.example.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.wifi.Network.HostBean;
import com.example.wifi.Utils.ConstantUtil;
import com.lanretro.aquasmart.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Scans the hosts of the Wi-Fi subnet (at most 254 addresses), names each one (host name, MAC
 * from the ARP table) and returns them under "hosts" as a list of HostBean with RESULT_OK.
 */
public class ActivityMain extends Activity {

    private static final String TAG = "ActivityMain";
    /**
     * Milliseconds each isReachable call waits. A silent host is still kept when it has an ARP
     * entry.
     */
    private static final int REACH_TIMEOUT = 300;
    /**
     * Probe threads fill this list under its own lock, and it is handed back whole in the result
     * intent. The adapter keeps a separate list that is changed only on the UI thread.
     */
    private final ArrayList<HostBean> hosts = new ArrayList<>();
    private ArrayAdapter<HostBean> adapter;
    private TextView tv_scan_status;
    private ProgressBar pb_scan;
    private String toCheckedHostname, toCheckedIpAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_scan);
        tv_scan_status = findViewById(R.id.tv_scan_status);
        pb_scan = findViewById(R.id.pb_scan);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<HostBean>());
        ((ListView) findViewById(R.id.lv_hosts)).setAdapter(adapter);
        tv_scan_status.setText(R.string.host_scan_title);

        Intent intent = getIntent();
        // Upper-cased because readArpTable stores MACs upper-case and the match in probe uses a
        // case-sensitive contains. Absent extras become "" so that the later isEmpty checks work.
        ConstantUtil.Mac_id = value(intent.getStringExtra("toCheckedMacID")).toUpperCase();
        toCheckedHostname = value(intent.getStringExtra("toCheckedHostname"));
        toCheckedIpAddress = value(intent.getStringExtra("toCheckedIpAddress"));
        // The scan does blocking network work (reachability, name lookup), which Android does not
        // allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }).start();
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private void scan() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Android keeps IPv4 addresses as little-endian ints: turn them into network order.
        int ip = Integer.reverseBytes(dhcp != null && dhcp.ipAddress != 0 ? dhcp.ipAddress : wifi.getConnectionInfo().getIpAddress());
        // A missing or zero netmask falls back to a /24.
        int mask = dhcp != null && dhcp.netmask != 0 ? Integer.reverseBytes(dhcp.netmask) : 0xFFFFFF00;
        mask |= 0xFFFFFF00;
        final int network = ip & mask;
        final int count = ~mask;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One step per probe. The loop runs i from 1 to count - 1 and skips host number 0
                // and host number count.
                pb_scan.setMax(count - 1);
            }
        });
        // Read once up front so that every probe can also accept hosts that stay silent but are
        // already known to the kernel.
        final HashMap<String, String> arp = readArpTable();
        ExecutorService pool = Executors.newFixedThreadPool(64);
        for (int i = 1; i < count; i++) {
            final int host = network | i;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    probe(host, arp);
                }
            });
        }
        // No new tasks are accepted from here on. awaitTermination then blocks this scan thread
        // until all probes finish or five minutes pass. If the wait is interrupted, the result
        // still goes back with what was found.
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                // Runs on the UI thread after the wait, so setResult and finish are called from
                // the main thread.
                data.putParcelableArrayListExtra("hosts", hosts);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void probe(int host, HashMap<String, String> arp) {
        try {
            // Splits the network-order int into four bytes, high byte first: 0xC0A8010A becomes
            // 192.168.1.10.
            InetAddress address = InetAddress.getByAddress(new byte[]{(byte) (host >>> 24), (byte) (host >>> 16), (byte) (host >>> 8), (byte) host});
            String ipAddress = address.getHostAddress();
            // A host that does not answer still counts when the ARP table read at scan start holds
            // its address.
            if (address.isReachable(REACH_TIMEOUT) || arp.containsKey(ipAddress)) {
                final HostBean bean = new HostBean();
                bean.ipAddress = ipAddress;
                // getCanonicalHostName falls back to the address text when no name resolves, so
                // hostname is not null here.
                bean.hostname = address.getCanonicalHostName();
                // A host that has just answered is in the ARP table even if it was not before.
                HashMap<String, String> table = arp.containsKey(ipAddress) ? arp : readArpTable();
                bean.hardwareAddress = table.containsKey(ipAddress) ? table.get(ipAddress) : "";
                // Any one of the three tests selects the host. The name and MAC tests are skipped
                // when their search value is empty, because contains("") is true for every string.
                // If several hosts match, the last probe to write wins.
                if (ipAddress.equals(toCheckedIpAddress) || (!toCheckedHostname.isEmpty() && bean.hostname.contains(toCheckedHostname))
                        || (!ConstantUtil.Mac_id.isEmpty() && bean.hardwareAddress.contains(ConstantUtil.Mac_id))) {
                    ConstantUtil.stationModeIP = ipAddress;
                }
                // Probes run on up to 64 threads at once, so the shared list is locked.
                synchronized (hosts) {
                    hosts.add(bean);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.add(bean);
                        tv_scan_status.setText(getString(R.string.host_scan_done, adapter.getCount()));
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Placed outside the try so that a probe which threw still advances the bar, letting it
        // reach its maximum.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_scan.incrementProgressBy(1);
            }
        });
    }

    /**
     * IP address to upper-case MAC, from the kernel's ARP table; entries without a MAC are left out.
     */
    private static HashMap<String, String> readArpTable() {
        HashMap<String, String> arp = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // The header line splits into "IP", "address", "HW", "type" and so on. Its fourth
                // field fails the six-pair MAC pattern, so the header is skipped.
                if (fields.length >= 4 && fields[3].matches("..(:..){5}") && !fields[3].equals("00:00:00:00:00:00")) {
                    // Keyed by the address text in the first column, which is the same form
                    // getHostAddress gives in probe.
                    arp.put(fields[0], fields[3].toUpperCase());
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return arp;
    }
}
