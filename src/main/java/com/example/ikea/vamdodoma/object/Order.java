/*
 * Describes one order: its products, its costs as plain ints and its status. setStatus turns a
 * numeric server code into the enum, and getTextStatus looks that enum up in a shared static map
 * of Russian display strings.
 */
package com.example.ikea.vamdodoma.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order {

    /**
     * Static and shared by all orders; it covers every enum constant, so any status that setStatus
     * assigns has a text.
     */
    static Map<ENUM_ORDER_STATUS, String> ORDER_STATUS = new HashMap<ENUM_ORDER_STATUS, String>() {{
        put(ENUM_ORDER_STATUS.CompletedPaid, "Выполнен, оплачено 100%");
        put(ENUM_ORDER_STATUS.AdoptedPrepaymentIsNot, "Принят, предоплата не требуется");
        put(ENUM_ORDER_STATUS.Canceled, "Отменен");
        put(ENUM_ORDER_STATUS.AdoptedAwaitPayment, "Принят, ожидает оплаты");
        put(ENUM_ORDER_STATUS.AdoptedPrepay, "Принят, внесена предоплата");
        put(ENUM_ORDER_STATUS.Stock, "Прибыл на склад");
        put(ENUM_ORDER_STATUS.PaidAwaitingConfirmation, "Оплачено, ожидает подтверждения");
        put(ENUM_ORDER_STATUS.CanceledSystem, "Отменен системой по истечении срока");
    }};
    public List<ProductOrder> prodicts = new ArrayList<>();
    public String date;
    public int id;
    public int number;
    public int total_cost;
    public int order_cost;
    public int home_cost;
    public int online_cost;
    public int flor_cost;
    public int delivery_cost;
    public int product_cost;
    public int delivery_percent;
    public int prepay_cost;
    public String promoCode;
    public String promoSum;
    public String promoPercent;
    public boolean is_cancel;
    public ENUM_ORDER_STATUS status;

    public Order() {

    }

    /**
     * Codes not listed leave status as it was; for an order whose status was never set it stays
     * null, and getTextStatus then returns null.
     */
    public void setStatus(int status) {
        switch (status) {
            case 86:
                this.status = ENUM_ORDER_STATUS.AdoptedPrepaymentIsNot;
                break;
            case 1:
                this.status = ENUM_ORDER_STATUS.AdoptedAwaitPayment;
                break;
            case 3:
                this.status = ENUM_ORDER_STATUS.CompletedPaid;
                break;
            case 2:
                this.status = ENUM_ORDER_STATUS.AdoptedPrepay;
                break;
            case 17:
                this.status = ENUM_ORDER_STATUS.Canceled;
                break;
            case 70:
                this.status = ENUM_ORDER_STATUS.PaidAwaitingConfirmation;
                break;
            case 58:
                this.status = ENUM_ORDER_STATUS.Stock;
                break;
            case 87:
                this.status = ENUM_ORDER_STATUS.CanceledSystem;
                break;
        }
    }

    /**
     * Keeps the first ten characters of the server text; a shorter value throws
     * StringIndexOutOfBoundsException and null throws NullPointerException.
     */
    public void setDate(String date) {
        this.date = date.substring(0, 10);
    }

    public enum ENUM_ORDER_STATUS {
        CompletedPaid,
        AdoptedPrepaymentIsNot,
        Canceled,
        AdoptedAwaitPayment,
        AdoptedPrepay,
        Stock,
        PaidAwaitingConfirmation,
        CanceledSystem
    }

    public String getTextStatus() {
        return ORDER_STATUS.get(status);
    }

    public ENUM_ORDER_STATUS getStatus() {
        return status;
    }

    public int getNumber() {
        return number;
    }

    public int getId() {
        return id;
    }

    /**
     * Amount still to pay: for order_cost 5000 and prepay_cost 2000 it returns 3000; a prepayment
     * above the cost gives a negative result.
     */
    public int getRemainder() {
        return order_cost - prepay_cost;
    }

}
