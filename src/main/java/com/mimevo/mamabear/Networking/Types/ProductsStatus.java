/*
 * Holds purchased products plus a paid-through time, given both as a nullable Long epoch and as a
 * Date. The constructor starts products as an empty list.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.ArrayList;
import java.util.Date;

public class ProductsStatus
{
    public ArrayList<ProductInfo> products;
    public Long paidThroughEpoch;
    public Date paidThroughDate;

    public ProductsStatus()
    {
        products = new ArrayList<>();
    }
}
