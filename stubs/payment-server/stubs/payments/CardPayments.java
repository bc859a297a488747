/*
 * Stand-in for the card payment endpoints of the payment servers (the terminal host), part of PaymentServer: the
 * limit check, the charge and its status, the EMV online steps, installments, the signature and the receipts, and
 * the transaction detail. Every request needs a live session token (else 401). It answers by these rules:
 *
 * - Limit (/api/limit): a total (tip included) above LIMIT (50,000.00) fails ("-1"); else "0" with a new
 *   transaction id, which the charge, the term and the cancel jobs then name.
 * - The card decides (the last four digits of credit_card.card_no, masked or not): ending DECLINED_CARD (0002) is
 *   declined (sub status RECEIVE_GENERIC_DECLINE), ending NO_FUNDS_CARD (0051) is declined for insufficient funds
 *   (RECEIVE_DECLINE_INSUFFICIENT_FUNDS); any other card is approved.
 * - Installments: a charge of INSTALLMENTS_FROM (1,000.00) or more that names no term gets the terms
 *   "03,06,09,12" (installmentResponse); the payment goes on at /api/term with the term chosen.
 * - The charge (and the term) answers 0 (processing). For a swiped or tapped card /api/payment/status/{id} then
 *   answers 1 (approved) or -3 (declined). A chip card (emv_tlv, sub type EMV_*) goes online: the status answers 5
 *   until the reader's full result arrives; /api/payment/emv/onlineStatus/{id} answers the issuer's data (8A "00",
 *   hex 3030, to approve, "05" to decline); the full result settles the payment: approved when its 8A is 3030 and
 *   its 9F27 is 40 (the card's TC), else declined.
 * - Points (/api/payment/points): this server keeps no wallets, so a points payment is declined (-3).
 * - The signature is asked by the SDK, not here: for any approved payment that is not a chip payment with PIN, nor
 *   a tap below the merchant's ctls_cvm_limit (/api/merchant/device/config). /api/signature/signaturePage/{id}
 *   notes that the screen was reached; /api/signature/{id} (multipart, part "file") keeps the picture, served
 *   back at the payment's signature_url.
 * - Receipts: /api/receipt/email/{paymentId} ({email}) and /api/receipt/sms/{paymentId} ({msisdn}: 10 digits) of
 *   an approved payment; a bad address gets 400; each one sent is noted in the payment's "receipts".
 * - /api/transaction/detail/{receipt_no}: the payment as PaymentServer.payments holds it, else 404.
 *
 * Each payment, once settled, is added to PaymentServer.payments (see there for its shape).
 */
package stubs.payments;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CardPayments {
    static final BigDecimal LIMIT = new BigDecimal("50000.00");
    static final BigDecimal INSTALLMENTS_FROM = new BigDecimal("1000.00");
    static final String DECLINED_CARD = "0002";
    static final String NO_FUNDS_CARD = "0051";

    /** A payment from its limit check until it is settled. */
    private static final class Pending {
        final String transactionId = UUID.randomUUID().toString();
        final String merchant;
        String paymentId;
        JsonObject charge;
        /** 0 processing, 5 waiting for the card's online result, 1 approved, -3 declined. */
        int status;
        String subStatus;
        JsonObject settled;

        Pending(String merchant) {
            this.merchant = merchant;
        }
    }

    private final PaymentServer server;
    private final Map<String, Pending> byTransaction = new ConcurrentHashMap<>();
    private final Map<String, Pending> byPayment = new ConcurrentHashMap<>();
    private final Map<String, byte[]> signatures = new ConcurrentHashMap<>();
    private final AtomicInteger receipts = new AtomicInteger(100000);

    CardPayments(PaymentServer server) {
        this.server = server;
    }

    /** Answers a request of these endpoints; false when the path is none of them. */
    boolean handle(HttpExchange exchange, String method, String path, JsonObject body, byte[] raw, String token)
            throws IOException {
        Matcher signaturePicture = Pattern.compile("/signatures/([^/]+)\\.svg").matcher(path);
        if (method.equals("GET") && signaturePicture.matches()) {
            byte[] svg = signatures.get(signaturePicture.group(1));
            exchange.getResponseHeaders().set("Content-Type", "image/svg+xml");
            exchange.sendResponseHeaders(svg == null ? 404 : 200, svg == null ? -1 : svg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(svg == null ? new byte[0] : svg);
            }
            return true;
        }
        if (!path.startsWith("/api/limit") && !path.startsWith("/api/payment") && !path.startsWith("/api/term")
                && !path.startsWith("/api/signature") && !path.startsWith("/api/receipt/")
                && !path.startsWith("/api/transaction/detail/")) {
            return false;
        }
        String merchant = server.merchantOf(token);
        if (merchant == null) {
            server.send(exchange, 401, PaymentServer.error("Invalid token"));
            return true;
        }
        String[] parts = path.substring(1).split("/");
        String last = parts[parts.length - 1];
        switch (method + " " + path.replaceAll("/[^/]*$", "/")) {
            case "POST /api/":
                if (last.equals("limit")) {
                    limit(exchange, merchant, body);
                } else if (last.equals("payment")) {
                    charge(exchange, merchant, body);
                } else if (last.equals("term")) {
                    term(exchange, merchant, body);
                } else {
                    return false;
                }
                return true;
            case "POST /api/payment/":
                if (!last.equals("points")) {
                    return false;
                }
                server.send(exchange, 200, status(null, -3, "RECEIVE_GENERIC_DECLINE", "No points on this card"));
                return true;
            case "GET /api/payment/status/":
                Pending polled = byPayment.get(last);
                if (polled == null || !polled.merchant.equals(merchant)) {
                    server.send(exchange, 404, PaymentServer.error("No such payment"));
                } else {
                    server.send(exchange, 200, polled(polled));
                }
                return true;
            case "GET /api/payment/emv/onlineStatus/":
                onlineStatus(exchange, merchant, last);
                return true;
            case "POST /api/payment/emv/fullResult/":
                fullResult(exchange, merchant, last, body);
                return true;
            case "POST /api/payment/emv/":
                // abbrResult: the reader's own verdict, noted; the full result settles the payment
                Pending noted = byPayment.get(PaymentServer.string(body, "payment_id"));
                if (noted != null) {
                    noted.charge.addProperty("emv_abbr_result", PaymentServer.string(body, "emv_abbr_result"));
                }
                server.send(exchange, noted == null ? 404 : 200, null);
                return true;
            case "POST /api/signature/signaturePage/":
                Pending signing = payment(merchant, last);
                if (signing != null && signing.settled != null) {
                    signing.settled.addProperty("signature_page", true);
                }
                server.send(exchange, signing == null || signing.settled == null ? 404 : 200, null);
                return true;
            case "POST /api/signature/":
                signature(exchange, merchant, last, raw);
                return true;
            case "POST /api/receipt/email/":
                receipt(exchange, merchant, last, "email", PaymentServer.string(body, "email"),
                        "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                return true;
            case "POST /api/receipt/sms/":
                receipt(exchange, merchant, last, "sms", PaymentServer.string(body, "msisdn"), "\\d{10}");
                return true;
            case "GET /api/transaction/detail/":
                JsonObject transaction = transaction(merchant, last);
                server.send(exchange, transaction == null ? 404 : 200,
                        transaction == null ? PaymentServer.error("No such receipt") : transaction);
                return true;
            default:
                return false;
        }
    }

    private void limit(HttpExchange exchange, String merchant, JsonObject body) throws IOException {
        BigDecimal total = body.get("amount").getAsBigDecimal();
        JsonObject answer = new JsonObject();
        if (total.compareTo(LIMIT) > 0) {
            answer.addProperty("status", "-1");
        } else {
            Pending pending = new Pending(merchant);
            byTransaction.put(pending.transactionId, pending);
            answer.addProperty("id", pending.transactionId);
            answer.addProperty("status", "0");
        }
        server.send(exchange, 200, answer);
    }

    private void charge(HttpExchange exchange, String merchant, JsonObject body) throws IOException {
        Pending pending = byTransaction.get(PaymentServer.string(body, "transaction_id"));
        if (pending == null || !pending.merchant.equals(merchant) || pending.paymentId != null) {
            server.send(exchange, 400, PaymentServer.error("No limit check for this transaction"));
            return;
        }
        pending.charge = body;
        BigDecimal total = body.get("amount").getAsBigDecimal();
        if (total.compareTo(INSTALLMENTS_FROM) >= 0 && PaymentServer.string(body, "term") == null) {
            JsonObject terms = new JsonObject();
            terms.addProperty("terms", "03,06,09,12");
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "installmentResponse");
            answer.add("installment_response", terms);
            server.send(exchange, 200, answer);
            return;
        }
        server.send(exchange, 200, start(pending));
    }

    /** The term chosen for an installment offer: the charge goes on with it. */
    private void term(HttpExchange exchange, String merchant, JsonObject body) throws IOException {
        Pending pending = byTransaction.get(PaymentServer.string(body, "transaction_id"));
        if (pending == null || pending.charge == null || !pending.merchant.equals(merchant) || pending.paymentId != null) {
            server.send(exchange, 400, PaymentServer.error("No installment offer for this transaction"));
            return;
        }
        if (PaymentServer.string(body, "term") != null) {
            pending.charge.addProperty("term", PaymentServer.string(body, "term"));
        }
        server.send(exchange, 200, start(pending));
    }

    /** Gives the charge its payment id and status; the answer, a statusResponse, is 0 (processing) for every card. */
    private JsonObject start(Pending pending) {
        pending.paymentId = UUID.randomUUID().toString();
        byPayment.put(pending.paymentId, pending);
        pending.status = emvTlv(pending) != null && !subType(pending).startsWith("NFC") ? 5 : 0;
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "statusResponse");
        answer.add("status_response", status(pending.paymentId, 0, null, "Processing"));
        return answer;
    }

    /** The status of a payment: a processing one is settled by its card's rule when it is asked for. */
    private JsonObject polled(Pending pending) {
        if (pending.status == 0) {
            settle(pending, decline(pending) == null);
        }
        return status(pending);
    }

    private JsonObject status(Pending pending) {
        return status(pending.paymentId, pending.status, pending.subStatus,
                pending.status == 1 ? "Approved" : pending.status == -3 ? "Declined" : "Processing");
    }

    private JsonObject status(String paymentId, int status, String subStatus, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", paymentId);
        answer.addProperty("status", String.valueOf(status));
        answer.addProperty("status_message", message);
        Pending pending = paymentId == null ? null : byPayment.get(paymentId);
        if (pending != null && pending.settled != null) {
            answer.addProperty("receipt_no", pending.settled.get("receipt_no").getAsString());
        }
        if (subStatus != null) {
            JsonObject sub = new JsonObject();
            sub.addProperty("code", status);
            sub.addProperty("message", message);
            sub.addProperty("detail", subStatus);
            answer.add("sub_status", sub);
        }
        return answer;
    }

    /** The sub status that declines the payment's card, or null when the card is approved. */
    private String decline(Pending pending) {
        String number = cardNumber(pending);
        if (number.endsWith(DECLINED_CARD)) {
            return "RECEIVE_GENERIC_DECLINE";
        }
        return number.endsWith(NO_FUNDS_CARD) ? "RECEIVE_DECLINE_INSUFFICIENT_FUNDS" : null;
    }

    /** The card number as sent: card_no, else the chip data's PAN (5A) or masked PAN (C4), unpadded. */
    private static String cardNumber(Pending pending) {
        JsonObject card = pending.charge.has("credit_card") && pending.charge.get("credit_card").isJsonObject()
                ? pending.charge.getAsJsonObject("credit_card") : new JsonObject();
        String number = PaymentServer.string(card, "card_no");
        String tlv = PaymentServer.string(card, "emv_tlv");
        if (number == null && tlv != null) {
            number = tag(tlv, "5A") != null ? tag(tlv, "5A") : tag(tlv, "C4");
        }
        return number == null ? "" : number.replaceAll("F+$", "");
    }

    private void onlineStatus(HttpExchange exchange, String merchant, String paymentId) throws IOException {
        Pending pending = payment(merchant, paymentId);
        if (pending == null || pending.status != 5) {
            server.send(exchange, 404, PaymentServer.error("No payment waiting for the card"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("emv_onlineResult", "8A02" + (decline(pending) == null ? "3030" : "3035"));
        server.send(exchange, 200, answer);
    }

    private void fullResult(HttpExchange exchange, String merchant, String paymentId, JsonObject body) throws IOException {
        Pending pending = payment(merchant, paymentId);
        String tlv = PaymentServer.string(body, "emv_full_result_tlv");
        if (pending == null || tlv == null) {
            server.send(exchange, 404, PaymentServer.error("No such payment"));
            return;
        }
        if (pending.status == 5) {
            settle(pending, "3030".equals(tag(tlv, "8A")) && "40".equals(tag(tlv, "9F27")));
        }
        server.send(exchange, 200, null);
    }

    /** Settles the payment and adds it to the server's payments. */
    private void settle(Pending pending, boolean approved) {
        pending.status = approved ? 1 : -3;
        if (!approved) {
            String decline = decline(pending);
            pending.subStatus = decline != null ? decline : "EMV_DECLINE";
        }
        JsonObject charge = pending.charge;
        String number = cardNumber(pending);
        BigDecimal total = charge.get("amount").getAsBigDecimal();
        BigDecimal tip = charge.has("tip") ? charge.get("tip").getAsBigDecimal() : BigDecimal.ZERO;
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", pending.paymentId);
        transaction.addProperty("merchant_id", pending.merchant);
        transaction.addProperty("base_amount", total.subtract(tip));
        transaction.addProperty("receipt_no", String.valueOf(receipts.incrementAndGet()));
        transaction.addProperty("last4", number.length() >= 4 ? number.substring(number.length() - 4) : number);
        transaction.addProperty("card_brand", brand(number));
        transaction.addProperty("amount", total);
        transaction.addProperty("currency", "MXN");
        transaction.addProperty("date", System.currentTimeMillis() / 1000);
        transaction.addProperty("cashier", pending.merchant);
        transaction.addProperty("tip", tip);
        transaction.addProperty("term", PaymentServer.string(charge, "term"));
        transaction.addProperty("status", approved ? "P" : "D");
        transaction.add("signature_url", null);
        transaction.addProperty("merch_inv_id", PaymentServer.string(charge, "merch_inv_id"));
        transaction.addProperty("wallet_type", "CARD");
        transaction.addProperty("longitude", PaymentServer.string(charge, "longitude"));
        transaction.addProperty("latitude", PaymentServer.string(charge, "latitude"));
        JsonArray operations = new JsonArray();
        if (approved) {
            operations.add("R");
        }
        transaction.add("operations", operations);
        transaction.add("receipts", new JsonArray());
        pending.settled = transaction;
        server.payments.add(transaction);
    }

    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "VI";
        }
        if (number.matches("5[1-5].*")) {
            return "MC";
        }
        if (number.matches("3[47].*")) {
            return "AX";
        }
        return number.startsWith("60") ? "DI" : "";
    }

    private void signature(HttpExchange exchange, String merchant, String paymentId, byte[] raw) throws IOException {
        Pending pending = payment(merchant, paymentId);
        String text = new String(raw, StandardCharsets.UTF_8);
        int name = text.indexOf("name=\"file\"");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf("\r\n--", start + 4);
        if (pending == null || pending.status != 1 || end < 0) {
            server.send(exchange, pending == null ? 404 : 400, PaymentServer.error("No signature for an approved payment"));
            return;
        }
        signatures.put(paymentId, text.substring(start + 4, end).getBytes(StandardCharsets.UTF_8));
        pending.settled.addProperty("signature_url", server.url() + "/signatures/" + paymentId + ".svg");
        server.send(exchange, 200, new JsonObject());
    }

    private void receipt(HttpExchange exchange, String merchant, String paymentId, String channel, String address,
            String form) throws IOException {
        Pending pending = payment(merchant, paymentId);
        if (pending == null || pending.status != 1) {
            server.send(exchange, 404, PaymentServer.error("No approved payment " + paymentId));
        } else if (address == null || !address.matches(form)) {
            server.send(exchange, 400, PaymentServer.error("Not an address for " + channel + ": " + address));
        } else {
            pending.settled.getAsJsonArray("receipts").add(channel + ":" + address);
            server.send(exchange, 200, null);
        }
    }

    /** A payment of the merchant by its payment id, or null. */
    private Pending payment(String merchant, String paymentId) {
        Pending pending = byPayment.get(paymentId);
        return pending != null && pending.merchant.equals(merchant) ? pending : null;
    }

    private JsonObject transaction(String merchant, String receiptNo) {
        for (JsonObject transaction : server.payments) {
            if (receiptNo.equals(transaction.get("receipt_no").getAsString())
                    && merchant.equals(transaction.get("merchant_id").getAsString())) {
                return transaction;
            }
        }
        return null;
    }

    /** The value of a top-level tag of a hex BER-TLV, or null. */
    static String tag(String tlv, String wanted) {
        String hex = tlv.toUpperCase();
        int pos = 0;
        while (pos + 4 <= hex.length()) {
            if (hex.startsWith("00", pos)) {
                pos += 2;
                continue;
            }
            int tagEnd = pos + 2;
            if ((Integer.parseInt(hex.substring(pos, tagEnd), 16) & 0x1F) == 0x1F) {
                while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
                    tagEnd += 2;
                }
                tagEnd += 2;
            }
            int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = Integer.parseInt(hex.substring(valueStart, valueStart + count * 2), 16);
                valueStart += count * 2;
            }
            if (valueStart + length * 2 > hex.length()) {
                return null;
            }
            if (hex.substring(pos, tagEnd).equals(wanted)) {
                return hex.substring(valueStart, valueStart + length * 2);
            }
            pos = valueStart + length * 2;
        }
        return null;
    }

    private static String emvTlv(Pending pending) {
        JsonObject card = pending.charge.has("credit_card") && pending.charge.get("credit_card").isJsonObject()
                ? pending.charge.getAsJsonObject("credit_card") : new JsonObject();
        return PaymentServer.string(card, "emv_tlv");
    }

    private static String subType(Pending pending) {
        JsonObject info = pending.charge.has("payment_info") ? pending.charge.getAsJsonObject("payment_info") : null;
        String subType = info == null ? null : PaymentServer.string(info, "sub_type");
        return subType == null ? "" : subType;
    }
}
