/*
 * Pairs a product id with its purchase token and has no behavior.
 */
package com.mimevo.mamabear.Networking.Types;

public class ProductInfo
{

    public String productId;
    public String purchaseToken;
}
