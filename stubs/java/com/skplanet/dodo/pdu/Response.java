// Stand-in for the ONE store IAP SDK's reply (com.skplanet.dodo.pdu.Response), which no registry
// serves: a result code and message ("0000" is success), with the products, receipt and
// transaction id that the command gave.
package com.skplanet.dodo.pdu;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product = new ArrayList<>();
    }

    public static class Product {
        public String id;
        public String name;
        public String kind;
        public double price;
        /** yyyyMMddHHmmss */
        public String startDate;
        public Status status;
    }

    public static class Status {
        public String code;
    }

    @Override
    public String toString() {
        if (result == null) {
            return "Response{}";
        }
        StringBuilder products = new StringBuilder();
        for (Product product : result.product) {
            if (products.length() > 0) {
                products.append(',');
            }
            products.append(product != null ? product.id : null);
        }
        return "Response{code=" + result.code + ", message=" + result.message + ", txid=" + result.txid
                + ", product=[" + products + "]}";
    }
}
