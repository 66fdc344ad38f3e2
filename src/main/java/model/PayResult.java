/*
 * Immutable holder for one payment push. PushPayManager reads the type to choose a sentence,
 * appends the money when it is not empty, and passes the message id as the utterance id.
 */
package model;

/**
 * A payment push to be played: its message id, its type (user_cancel_pay, user_cancel_pay_money,
 * success_alipay, ...) and the money, which may be empty.
 */
public class PayResult {

    private final String msgId;
    private final String type;
    private final String money;

    public PayResult(String msgId, String type, String money) {
        this.msgId = msgId;
        this.type = type;
        this.money = money;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getType() {
        return type;
    }

    public String getMoney() {
        return money;
    }
}
