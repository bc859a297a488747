/*
 * Stand-in for the Dspread card reader SDK (com.dspread.xpos.QPOSService), a Bluetooth device and
 * vendor SDK that can't run here. A plain reader: only the members the payment SDK calls, each
 * answered on the listener's Handler as a reader would. A scan reports the Bluetooth adapter's
 * bonded devices and those found (BluetoothDevice.ACTION_FOUND) while it runs; a reader is a
 * device in range whose name starts "MPOS" or "QPOS". The card is the test card a run presents
 * with presentCard(..); its data go out in the clear (the stand-in holds no keys).
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class QPOSService {

    public enum CommunicationMode { BLUETOOTH }

    public enum Error { CMD_TIMEOUT }

    public enum DoTradeResult {
        MCR, ICC, NOT_ICC, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, BAD_SWIPE, NO_RESPONSE, NONE, NO_UPDATE_WORK_KEY
    }

    public enum TransactionResult {
        APPROVED, DECLINED, TERMINATED, SELECT_APP_FAIL, CAPK_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, TRADE_LOG_FULL, FALLBACK, NOT_ICC,
        NFC_TERMINATED, CARD_REMOVED, TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED, CANCEL
    }

    public enum Display { TRANSACTION_TERMINATED, INPUT_PIN_ING, INPUT_OFFLINE_PIN_ONLY }

    public enum EMVDataOperation { AttainList, update }

    public enum EmvOption { START }

    public enum EncryptType { PLAINTEXT }

    public enum CardTradeMode { SWIPE_TAP_INSERT_CARD, SWIPE_INSERT_CARD }

    public enum TransactionType { GOODS }

    public enum UpdateInformationResult { }

    // ---- Test set-up of a run (not the vendor's API) ----

    /** A card a run presents to the reader. */
    public static final class TestCard {
        public enum Entry { SWIPE, CHIP, CONTACTLESS }

        final Entry entry;
        final String pan;
        final String expiry;
        String serviceCode;
        String cardholderName = "";
        String iccTlv = "";
        final ArrayList<String> applications = new ArrayList<>();

        /** @param expiry YYMM, as on the card's track 2 */
        public TestCard(Entry entry, String pan, String expiry) {
            this.entry = entry;
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = entry == Entry.SWIPE ? "101" : "201";
        }

        /** Track-2 service code; by default "201" (chip card) or, for a swipe-only card, "101". */
        public TestCard serviceCode(String serviceCode) {
            this.serviceCode = serviceCode;
            return this;
        }

        public TestCard cardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        /**
         * The card's own EMV data objects (hex BER-TLV, e.g. 9F06 AID, 50 label, 82 AIP, 9F34 CVM
         * results). They close the card's TLV, after the tags the reader makes (C4 masked PAN, 5A,
         * 5F24, 57, 5F20, 9F02, 5F2A, 9C, 9A, 9F21, 9F27, 8A), and replace any of those they repeat.
         */
        public TestCard iccTlv(String iccTlv) {
            this.iccTlv = iccTlv;
            return this;
        }

        /** The labels of a chip card that holds several applications: the reader asks which one to use. */
        public TestCard applications(String... labels) {
            applications.addAll(Arrays.asList(labels));
            return this;
        }
    }

    private static volatile TestCard presentedCard;
    private static volatile String readerSerial;
    private static volatile QPOSService latest;

    /**
     * Swipes, inserts or taps the card: read by a waiting trade of the reader last built, else at
     * the next doCheckCard (a contactless card only where the trade mode offers a tap). Null takes
     * a card not yet read away.
     */
    public static void presentCard(TestCard card) {
        presentedCard = card;
        QPOSService service = latest;
        if (card != null && service != null && service.waitingForCard) {
            service.handler.post(service::readPresentedCard);
        }
    }

    /** The serial (posId) readers report; null gives "45" and the reader's address digits. */
    public static void setReaderSerial(String posId) {
        readerSerial = posId;
    }

    // ---- The reader ----

    private static final int DEFAULT_CARD_TIMEOUT_SECONDS = 60;

    private enum Step { IDLE, SELECT_APP, AMOUNT, TIME, CONFIRM, SERVER, ONLINE }

    private Handler handler;
    private QPOSServiceListener listener;
    private final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
    private BroadcastReceiver scanReceiver;
    private Context scanContext;
    private final Runnable scanEnd = () -> {
        endScan();
        listener.onRequestDeviceScanFinished();
    };
    private volatile String connectedAddress;
    private int shutDownSeconds = 0xFFFF;
    /**
     * Only AttainList reads this back, and no trade uses it, whereas a real reader's EMV
     * configuration governs application selection and terminal data.
     */
    private final Map<String, String> emvConfig = new LinkedHashMap<>();

    private CardTradeMode tradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private volatile boolean waitingForCard;
    private final Runnable cardTimeout = () -> {
        waitingForCard = false;
        listener.onDoTradeResult(DoTradeResult.NO_RESPONSE, new Hashtable<String, String>());
    };
    private volatile TestCard card;
    private volatile Step step = Step.IDLE;
    private String amount;
    private String currencyCode;
    private String terminalTime;
    private String cryptogramInfo;
    private String responseCode;

    public static QPOSService getInstance(CommunicationMode mode) {
        QPOSService service = new QPOSService();
        latest = service;
        return service;
    }

    public static String getSdkVersion() {
        // A fixed text where the vendor SDK reports its own version; getQposInfo passes it on as
        // the firmware version.
        return "stand-in";
    }

    public void setContext(Context context) {
        // The stand-in needs no context but the one a scan is given.
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void setAutomaticDisconnect(boolean automaticDisconnect) {
        // The stand-in keeps the link until disconnectBT.
    }

    // ---- Connection ----

    public void clearBluetoothBuffer() {
        found.clear();
    }

    public void scanQPos2Mode(Context context, long seconds) {
        endScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(listener::onRequestDeviceScanFinished);
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                deviceFound(device);
            }
        }
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    deviceFound(device);
                }
            }
        };
        scanContext = context;
        context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
        handler.postDelayed(scanEnd, seconds * 1000);
    }

    public void stopScanQPos2Mode() {
        endScan();
    }

    private void deviceFound(BluetoothDevice device) {
        if (!found.contains(device)) {
            found.add(device);
            handler.post(() -> listener.onDeviceFound(device));
        }
    }

    private void endScan() {
        handler.removeCallbacks(scanEnd);
        if (scanReceiver != null) {
            scanContext.unregisterReceiver(scanReceiver);
            scanReceiver = null;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /** Connects and returns whether the reader answered; no callbacks. */
    public boolean syncConnectBluetooth(boolean autoConnect, int timeoutSeconds, String address) {
        // autoConnect and timeoutSeconds are ignored and no Bluetooth link is opened, so the
        // answer comes at once, where a real connection waits up to the timeout for the reader to
        // reply.
        connectedAddress = isReaderInRange(address) ? address : null;
        return connectedAddress != null;
    }

    public void connectBluetoothDevice(boolean autoConnect, int timeoutSeconds, String address) {
        if (syncConnectBluetooth(autoConnect, timeoutSeconds, address)) {
            handler.post(listener::onRequestQposConnected);
        } else {
            handler.post(listener::onRequestNoQposDetected);
        }
    }

    private boolean isReaderInRange(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address == null || adapter == null || !adapter.isEnabled()) {
            return false;
        }
        List<BluetoothDevice> inRange = new ArrayList<>(found);
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            inRange.addAll(bonded);
        }
        for (BluetoothDevice device : inRange) {
            String name = device.getName();
            if (address.equalsIgnoreCase(device.getAddress()) && name != null
                    && (name.startsWith("MPOS") || name.startsWith("QPOS"))) {
                return true;
            }
        }
        return false;
    }

    public boolean isQposPresent() {
        return connectedAddress != null;
    }

    public void disconnectBT() {
        if (connectedAddress != null) {
            connectedAddress = null;
            endTrade();
            handler.post(listener::onRequestQposDisconnected);
        }
    }

    /** Posts the answer when a reader is connected, else tells that none is. */
    private void answer(Runnable callback) {
        handler.post(connectedAddress != null ? callback : listener::onRequestNoQposDetected);
    }

    private String posId() {
        String serial = readerSerial;
        String address = connectedAddress;
        return serial != null ? serial : "45" + (address == null ? "" : address.replace(":", ""));
    }

    public void getQposId() {
        answer(() -> {
            Hashtable<String, String> ids = new Hashtable<>();
            ids.put("posId", posId());
            ids.put("psamId", "PSAM" + posId());
            listener.onQposIdResult(ids);
        });
    }

    public void getKsn() {
        answer(() -> {
            Hashtable<String, String> ksn = new Hashtable<>();
            ksn.put("uid", posId());
            ksn.put("trackKsn", ksn("01"));
            ksn.put("pinKsn", ksn("02"));
            ksn.put("emvKsn", ksn("03"));
            listener.onQposKsnResult(ksn);
        });
    }

    /** A 10-byte key serial number: key kind, the serial's first 14 characters, counter 1. */
    private String ksn(String kind) {
        return kind + (posId() + "00000000000000").substring(0, 14) + "0001";
    }

    public void getQposInfo() {
        answer(() -> {
            // Every value is fixed whatever reader is connected (always full battery, never
            // charging, track 2 only), where a real reader reports its own hardware and state.
            Hashtable<String, String> info = new Hashtable<>();
            info.put("hardwareVersion", "stand-in");
            info.put("firmwareVersion", getSdkVersion());
            info.put("bootloaderVersion", "stand-in");
            info.put("SUB", "stand-in");
            info.put("isSupportedTrack1", "false");
            info.put("isSupportedTrack2", "true");
            info.put("isSupportedTrack3", "false");
            info.put("isUsbConnected", "false");
            info.put("isCharging", "false");
            info.put("isKeyboard", "false");
            info.put("updateWorkKeyFlag", "false");
            info.put("batteryLevel", "4.20V");
            info.put("batteryPercentage", "100%");
            listener.onQposInfoResult(info);
        });
    }

    /** Answers the seconds before the reader shuts down, 4 hex digits ("FFFF": never). */
    public void getShutDownTime() {
        answer(() -> listener.onGetShutDownTime(String.format(Locale.ROOT, "%04X", shutDownSeconds)));
    }

    public void setShutDownTime(int seconds) {
        answer(() -> {
            boolean valid = seconds >= 0 && seconds <= 0xFFFF;
            if (valid) {
                // The value is only kept for getShutDownTime; nothing here ever shuts the reader
                // down or drops the link after that idle time, as a real reader would.
                shutDownSeconds = seconds;
            }
            listener.onReturnSetSleepTimeResult(valid);
        });
    }

    /**
     * update: stores each entry, a tag followed directly by its value, in the reader's EMV
     * configuration. AttainList: answers the AIDs (9F06) configured, comma-separated.
     */
    public void updateEmvAPP(EMVDataOperation operation, ArrayList<String> entries) {
        answer(() -> {
            if (operation == EMVDataOperation.AttainList) {
                String aid = emvConfig.get("9F06");
                listener.onReturnGetEMVListResult(aid == null ? "" : aid);
                return;
            }
            Map<String, String> parsed = new LinkedHashMap<>();
            try {
                for (String entry : entries) {
                    String hex = entry.toUpperCase(Locale.ROOT);
                    int tagEnd = tagEnd(hex, 0);
                    if ((hex.length() - tagEnd) % 2 != 0 || !hex.matches("[0-9A-F]*")) {
                        throw new IllegalArgumentException(entry);
                    }
                    parsed.put(hex.substring(0, tagEnd), hex.substring(tagEnd));
                }
            } catch (RuntimeException notTagAndValue) {
                listener.onReturnUpdateEMVResult(false);
                return;
            }
            emvConfig.putAll(parsed);
            listener.onReturnUpdateEMVResult(true);
        });
    }

    /** update: stores the data objects of a BER-TLV in the reader's EMV configuration. */
    public void updateEmvAPPByTlv(EMVDataOperation operation, String tlv) {
        answer(() -> {
            Map<String, String> parsed;
            try {
                parsed = parseTlv(tlv);
            } catch (RuntimeException notTlv) {
                listener.onReturnUpdateEMVResult(false);
                return;
            }
            emvConfig.putAll(parsed);
            listener.onReturnUpdateEMVResult(true);
        });
    }

    // ---- Card reading ----

    public void setCardTradeMode(CardTradeMode mode) {
        tradeMode = mode;
    }

    public void doCheckCard() {
        doTrade(DEFAULT_CARD_TIMEOUT_SECONDS);
    }

    /** Waits up to timeoutSeconds for a card; no card gives DoTradeResult.NO_RESPONSE. */
    public void doTrade(int timeoutSeconds) {
        if (connectedAddress == null) {
            handler.post(listener::onRequestNoQposDetected);
            return;
        }
        endTrade();
        waitingForCard = true;
        handler.post(listener::onRequestWaitingUser);
        handler.postDelayed(cardTimeout, timeoutSeconds * 1000L);
        handler.post(this::readPresentedCard);
    }

    private void readPresentedCard() {
        TestCard presented = presentedCard;
        if (!waitingForCard || presented == null || (presented.entry == TestCard.Entry.CONTACTLESS
                && tradeMode != CardTradeMode.SWIPE_TAP_INSERT_CARD)) {
            return;
        }
        presentedCard = null;
        waitingForCard = false;
        handler.removeCallbacks(cardTimeout);
        card = presented;
        switch (presented.entry) {
            case SWIPE:
                listener.onDoTradeResult(DoTradeResult.MCR, trackData());
                break;
            case CHIP:
                listener.onDoTradeResult(DoTradeResult.ICC, new Hashtable<String, String>());
                break;
            default:
                cryptogramInfo = "80"; // the card asks to go online (ARQC)
                listener.onDoTradeResult(DoTradeResult.NFC_ONLINE, trackData());
        }
    }

    /** The magnetic-stripe form of the card (swipe, or a tap read as track data). */
    private Hashtable<String, String> trackData() {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("maskedPAN", maskedPan('*'));
        data.put("expiryDate", card.expiry);
        data.put("serviceCode", card.serviceCode);
        data.put("cardholderName", card.cardholderName);
        String track2 = card.pan + "=" + card.expiry + card.serviceCode;
        data.put("encTrack2", track2);
        data.put("track2Length", String.valueOf(track2.length()));
        data.put("trackksn", ksn("01"));
        return data;
    }

    private String maskedPan(char mask) {
        String pan = card.pan;
        StringBuilder masked = new StringBuilder(pan.substring(0, Math.min(6, pan.length())));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append(mask);
        }
        return masked.append(pan.substring(Math.max(6, pan.length() - 4))).toString();
    }

    public void setAmount(String amount, String cashback, String currencyCode, TransactionType type) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        if (step == Step.AMOUNT) {
            requestTime();
        }
    }

    public void doEmvApp(EmvOption option) {
        if (card == null || card.entry != TestCard.Entry.CHIP) {
            handler.post(() -> listener.onRequestTransactionResult(TransactionResult.NOT_ICC));
            return;
        }
        // The chip flow runs application, amount, time, confirmation and server in turn and never
        // calls onRequestSetPin or onRequestDisplay, so no PIN is ever asked for, unlike a real
        // reader whose card can demand one.
        ArrayList<String> applications = applications();
        if (applications.isEmpty()) {
            applicationSelected();
        } else {
            step = Step.SELECT_APP;
            handler.post(() -> listener.onRequestSelectEmvApp(applications));
        }
    }

    /** The card's applications as set, else its one: its label (50), else its AID (4F / 9F06), else none to choose. */
    private ArrayList<String> applications() {
        Map<String, String> tags = parseTlv(card.iccTlv);
        ArrayList<String> applications = new ArrayList<>(card.applications);
        if (!applications.isEmpty()) {
            return applications;
        }
        if (tags.containsKey("50")) {
            applications.add(ascii(tags.get("50")));
        } else if (tags.containsKey("4F") || tags.containsKey("9F06")) {
            applications.add(tags.containsKey("4F") ? tags.get("4F") : tags.get("9F06"));
        }
        return applications;
    }

    public void selectEmvApp(int index) {
        if (step != Step.SELECT_APP) {
            return;
        }
        if (index < 0 || index >= applications().size()) {
            finish(TransactionResult.SELECT_APP_FAIL, false);
        } else {
            applicationSelected();
        }
    }

    private void applicationSelected() {
        if (amount == null) {
            step = Step.AMOUNT;
            handler.post(listener::onRequestSetAmount);
        } else {
            requestTime();
        }
    }

    private void requestTime() {
        step = Step.TIME;
        handler.post(listener::onRequestTime);
    }

    /** @param time yyyyMMddHHmmss */
    public void sendTime(String time) {
        terminalTime = time;
        if (step == Step.TIME) {
            step = Step.CONFIRM;
            handler.post(listener::onRequestFinalConfirm);
        }
    }

    public void finalConfirm(boolean confirmed) {
        if (step != Step.CONFIRM) {
            return;
        }
        if (confirmed) {
            step = Step.SERVER;
            handler.post(listener::onRequestIsServerConnected);
        } else {
            finish(TransactionResult.CANCEL, false);
        }
    }

    public void isServerConnected(boolean connected) {
        if (step != Step.SERVER) {
            return;
        }
        if (connected) {
            step = Step.ONLINE;
            cryptogramInfo = "80"; // the card asks to go online (ARQC)
            // The reader adds no application cryptogram (9F26) of its own, only 9F27, so any 9F26
            // in this TLV comes from the card's iccTlv.
            String tlv = iccTlv();
            handler.post(() -> listener.onRequestOnlineProcess(tlv));
        } else {
            cryptogramInfo = "00"; // offline, the card declines (AAC)
            finish(TransactionResult.DECLINED, true);
        }
    }

    /** The issuer's answer (BER-TLV): approved when its 8A response code is "00" ("3030"). */
    public void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        String code = null;
        try {
            // Only 8A decides the outcome; issuer authentication data and scripts in the answer
            // are ignored, where a real reader hands them to the card, which can still decline.
            code = parseTlv(tlv).get("8A");
        } catch (RuntimeException notTlv) {
            // no response code: declined
        }
        boolean approved = "3030".equals(code);
        responseCode = code;
        cryptogramInfo = approved ? "40" : "00"; // TC or AAC
        finish(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED, true);
    }

    private void finish(TransactionResult result, boolean withBatchData) {
        step = Step.IDLE;
        String tlv = iccTlv();
        handler.post(() -> {
            listener.onRequestTransactionResult(result);
            if (withBatchData) {
                listener.onRequestBatchData(tlv);
            }
        });
    }

    /** The data of the contactless card last read ("tlv"); empty for other cards. */
    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> batch = new Hashtable<>();
        if (card != null && card.entry == TestCard.Entry.CONTACTLESS) {
            batch.put("tlv", iccTlv());
        }
        return batch;
    }

    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tag) {
        Hashtable<String, String> result = new Hashtable<>();
        String value = card == null ? null : iccTags().get(tag.toUpperCase(Locale.ROOT));
        result.put("tlv", value == null ? tag + "00" : tlv(tag, value));
        return result;
    }

    public Hashtable<String, String> getICCTagNew(EncryptType encryptType, int cardType, int tagCount, String tag) {
        return getICCTag(cardType, tagCount, tag);
    }

    /** Whether the chip card of the trade is still inserted. */
    public boolean isCardExistInOnlineProcess(int mode) {
        // Card removal is never simulated: a chip card counts as inserted until endTrade clears it
        // (doTrade, disconnectBT, resetPosStatus or cancelTrade).
        return card != null && card.entry == TestCard.Entry.CHIP;
    }

    /** Stops waiting for a card and any EMV processing, with no callback. */
    public void resetPosStatus(boolean reset) {
        endTrade();
    }

    public void cancelTrade(boolean cancel) {
        boolean inProgress = waitingForCard || step != Step.IDLE;
        endTrade();
        if (inProgress) {
            handler.post(listener::onTradeCancelled);
        }
    }

    private void endTrade() {
        handler.removeCallbacks(cardTimeout);
        waitingForCard = false;
        card = null;
        step = Step.IDLE;
        amount = null;
        currencyCode = null;
        terminalTime = null;
        cryptogramInfo = null;
        responseCode = null;
    }

    // ---- EMV data of the card in the trade ----

    private Map<String, String> iccTags() {
        Map<String, String> tags = new LinkedHashMap<>();
        String pan = card.pan.length() % 2 == 0 ? card.pan : card.pan + "F";
        tags.put("C4", (maskedPan('F') + (card.pan.length() % 2 == 0 ? "" : "F")));
        tags.put("5A", pan);
        tags.put("5F24", card.expiry + lastDayOfMonth(card.expiry));
        String track2 = card.pan + "D" + card.expiry + card.serviceCode;
        tags.put("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
        if (!card.cardholderName.isEmpty()) {
            tags.put("5F20", hex(card.cardholderName));
        }
        if (amount != null) {
            tags.put("9F02", ("000000000000" + amount).substring(amount.length()));
            tags.put("5F2A", ("0000" + currencyCode).substring(currencyCode.length()));
            tags.put("9C", "00");
        }
        String time = terminalTime != null ? terminalTime
                : new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
        tags.put("9A", time.substring(2, 8));
        tags.put("9F21", time.substring(8, 14));
        if (cryptogramInfo != null) {
            tags.put("9F27", cryptogramInfo);
        }
        if (responseCode != null) {
            tags.put("8A", responseCode);
        }
        for (Map.Entry<String, String> own : parseTlv(card.iccTlv).entrySet()) {
            tags.remove(own.getKey());
            tags.put(own.getKey(), own.getValue());
        }
        return tags;
    }

    private String iccTlv() {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> tag : iccTags().entrySet()) {
            tlv.append(tlv(tag.getKey(), tag.getValue()));
        }
        return tlv.toString();
    }

    private static String lastDayOfMonth(String yymm) {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)) - 1, 1);
        return String.format(Locale.ROOT, "%02d", month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String prefix = length < 0x80 ? "" : length < 0x100 ? "81" : "82";
        return tag + prefix + String.format(Locale.ROOT, length < 0x100 ? "%02X" : "%04X", length) + value;
    }

    /** Top-level data objects of a BER-TLV in hex; '00' padding between them is skipped. */
    private static Map<String, String> parseTlv(String hex) {
        Map<String, String> tags = new LinkedHashMap<>();
        String tlv = hex.toUpperCase(Locale.ROOT);
        int pos = 0;
        while (pos < tlv.length()) {
            if (tlv.startsWith("00", pos)) {
                pos += 2;
                continue;
            }
            int tagEnd = tagEnd(tlv, pos);
            int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = Integer.parseInt(tlv.substring(valueStart, valueStart + count * 2), 16);
                valueStart += count * 2;
            }
            tags.put(tlv.substring(pos, tagEnd), tlv.substring(valueStart, valueStart + length * 2));
            pos = valueStart + length * 2;
        }
        return tags;
    }

    /** The end of the tag at pos: one byte, or more when its low five bits are all set. */
    private static int tagEnd(String hex, int pos) {
        int end = pos + 2;
        if ((Integer.parseInt(hex.substring(pos, end), 16) & 0x1F) == 0x1F) {
            while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
                end += 2;
            }
            end += 2;
        }
        return end;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format(Locale.ROOT, "%02X", (int) c));
        }
        return hex.toString();
    }

    private static String ascii(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /** What a reader tells the app; every method is called on the Handler given to initListener. */
    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onError(Error error);
        void onTradeCancelled();
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestSetPin();
        void onBluetoothBondFailed();
        void onBluetoothBonded();
        void onBluetoothBonding();
        void onBluetoothBondTimeout();
        void onRequestDeviceScanFinished();
        void onRequestTime();
        void onRequestDisplay(Display displayMsg);
        void onRequestDevice();
        void onRequestNoQposDetected();
        void onRequestNoQposDetectedUnbond();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onDeviceFound(BluetoothDevice device);
        void onRequestFinalConfirm();
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestTransactionLog(String tlv);
        void onRequestBatchData(String tlv);
        void onSetPosBlePinCode(boolean result);
        void onSetBuzzerResult(boolean result);
        void onEmvICCExceptionData(String tlv);
        void onRequestIsServerConnected();
        void onPinKey_TDES_Result(String result);
        void onGetKeyCheckValue(List<String> keyCheckValues);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onQposIdResult(Hashtable<String, String> posId);
        void onQposIsCardExist(boolean cardIsExist);
        void onQposIsCardExistInOnlineProcess(boolean cardIsExist);
        void onRequestSetAmount();
        void onQposInfoResult(Hashtable<String, String> posInfoData);
        void onQposKsnResult(Hashtable<String, String> posKsnData);
        void onGetPosComm(int mod, String amount, String posId);
        void onGetCardNoResult(String cardNo);
        void onGetDevicePubKey(String devicePubKey);
        void onReturnCustomConfigResult(boolean isSuccess, String result);
        void onRequestOnlineProcess(String tlv);
        void onReturnReversalData(String tlv);
        void onGetInputAmountResult(boolean success, String amount);
        void onReturnUpdateEMVResult(boolean result);
        void onReturnUpdateEMVRIDResult(boolean result);
        void onReturnGetEMVListResult(String aidList);
        void onReturnApduResult(boolean success, String apduResp, int len);
        void onReturnPowerOffIccResult(boolean success);
        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLen);
        void onGetSleepModeTime(String time);
        void onGetShutDownTime(String time);
        void onRequestUpdateKey(String updateInfo);
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onReturnPowerOnNFCResult(boolean success, String ksn, String atr, int atrLen);
        void onBluetoothBoardStateResult(boolean success);
        void onSearchMifareCardResult(Hashtable<String, String> cardType);
        void onBatchReadMifareCardResult(String error, Hashtable<String, List<String>> card);
        void onReadMifareCardResult(Hashtable<String, String> msg);
        void onSetSleepModeTime(boolean result);
        void onReturnUpdateIPEKResult(boolean result);
        void onQposGenerateSessionKeysResult(Hashtable<String, String> keys);
        void onSetBuzzerTimeResult(boolean success);
        void onSetBuzzerStatusResult(boolean success);
        void onQposDoGetTradeLogNum(String tlvLog);
        void onGetBuzzerStatusResult(String status);
        void onReturnPowerOffNFCResult(boolean success);
        void onReturnNFCApduResult(boolean success, String apduResp, int len);
        void onFinishMifareCardResult(boolean result);
        void onQposDoTradeLog(boolean result);
        void onQposDoGetTradeLog(String log, String orderId);
        void onSetParamsResult(boolean result, Hashtable<String, Object> data);
        void onUpdatePosFirmwareResult(UpdateInformationResult result);
        void onVerifyMifareCardResult(boolean result);
        void writeMifareULData(String data);
        void verifyMifareULData(Hashtable<String, String> data);
        void onLcdShowCustomDisplay(boolean result);
        void getMifareFastReadData(Hashtable<String, String> data);
        void getMifareReadData(Hashtable<String, String> data);
        void getMifareCardVersion(Hashtable<String, String> data);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> data);
        void onReturnRSAResult(String data);
        void onReturniccCashBack(Hashtable<String, String> data);
        void onWriteMifareCardResult(boolean result);
        void onQposDoSetRsaPublicKey(boolean result);
        void transferMifareData(String data);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onReturnSetAESResult(boolean result, String data);
        void onReturnSignature(boolean result, String signature);
        void onCbcMacResult(String result);
        void onReadBusinessCardResult(boolean result, String data);
        void onWriteBusinessCardResult(boolean result);
        void onBatchWriteMifareCardResult(String result, Hashtable<String, List<String>> data);
        void onEncryptData(String data);
        void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> data);
        void onWaitingforData(String data);
        void onAddKey(boolean result);
        void onReturnSetSleepTimeResult(boolean result);
        void onRequestSignatureResult(byte[] signature);
        void onRequestCalculateMac(String mac);
        void onReturnConverEncryptedBlockFormat(String block);
        void onReturnAESTransmissonKeyResult(boolean result, String data);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> responses);
        void onReturnGetQuickEmvResult(boolean result);
        void onConfirmAmountResult(boolean result);
        void onOperateMifareCardResult(Hashtable<String, String> data);
        void onSetManagementKey(boolean result);
    }
}
