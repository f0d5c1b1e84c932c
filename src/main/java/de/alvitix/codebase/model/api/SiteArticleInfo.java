/*
 * Holds an article's name, sales price and order number as text from XML fields. The text getters
 * turn null into an empty string, while getOrder and getPrice parse the raw fields to numbers and
 * fall back to 0 when parsing fails.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;

import de.alvitix.codebase.logging.L;

public class SiteArticleInfo {

    @XMLField("Article")
    private String article;

    public SiteArticleInfo() {
    }

    @XMLField("SalesPrice")
    private String salesPrice;

    @XMLField("OrderNo")
    private String orderNo;

    public SiteArticleInfo(String article, String salesPrice, String orderNo) {
        this.article = article;
        this.salesPrice = salesPrice;
        this.orderNo = orderNo;
    }

    public String getArticle() {
        if (article == null)
            return "";
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getSalesPrice() {
        if (salesPrice == null)
            return "";
        return salesPrice;
    }

    public void setSalesPrice(String salesPrice) {
        this.salesPrice = salesPrice;
    }

    public String getOrderNo() {
        if (orderNo == null)
            return "";
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as bad text, so "7" gives 7,
     * while null or "7a" gives 0 after L.e receives the exception.
     */
    public int getOrder(){
        int no = 0;
        try{
            no = Integer.parseInt(orderNo);
        } catch (NumberFormatException e){
            L.e(e);
        }
        return no;
    }

    /**
     * Price text that is missing or fails to parse as a double is logged and gives 0.0, so such an
     * article shows as free.
     */
    public double getPrice(){
        double price = 0;
        try{
            // Double.parseDouble throws NullPointerException on null, unlike Integer.parseInt,
            // hence the second catch type; a decimal comma as in "4,50" also fails and yields 0.
            price = Double.parseDouble(salesPrice);
        } catch (NumberFormatException | NullPointerException e){
            L.e(e);
        }
        return price;
    }
}
