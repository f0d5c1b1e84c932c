package de.alvitix.codebase.model.api;

import android.location.Location;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

import java.util.List;

/**
 * One site of the chain: address, contact, description, articles with prices, images and
 * coordinates. It is filled three ways: by IceSoap from the SiteInfo elements of GetSiteInfo, by
 * DicoUtils from the asset SiteInfo.xml (same element names), and by SqlManager from the local
 * table. The text getters return "" for missing values, never null, because FacilitiesFragment
 * and the save code compare them with equals("").
 */
@XMLObject("//SiteInfo")
public class SiteInfo {

    /**
     * The site's GUID.
     */
    @XMLField("ID")
    private String id;
    @XMLField("Name1")
    private String name1;
    @XMLField("Name2")
    private String name2;
    @XMLField("Street")
    private String street;
    @XMLField("ZIP")
    private String zipCode;
    @XMLField("City")
    private String city;
    @XMLField("Email")
    private String email;
    @XMLField("Phone")
    private String phone;
    @XMLField("Mobile")
    private String mobile;
    @XMLField("TaxNo")
    private String taxNo;
    @XMLField("Homepage")
    private String homepage;
    @XMLField("Description")
    private String description;
    @XMLField("AboutUs")
    private String aboutUs;
    /**
     * Each item is one SiteArticleInfo element inside ArticleList.
     */
    @XMLField("ArticleList/SiteArticleInfo")
    private List<SiteArticleInfo> articleList;
    /**
     * Each item is one SiteImageInfo element inside ImageList.
     */
    @XMLField("ImageList/SiteImageInfo")
    private List<SiteImageInfo> imageList;
    /**
     * Decimal degrees as text, e.g. "51.3397".
     */
    @XMLField("Latitude")
    private String latitude;
    @XMLField("Longitude")
    private String longitude;
    /**
     * When the service last changed this site, as text; the local table does not keep it.
     */
    @XMLField("LastUpdate")
    private String lastUpdate;

    /**
     * This no-argument constructor is needed by the parser and by DicoUtils, which fill the
     * fields afterwards.
     */
    public SiteInfo() {
    }

    /**
     * The arguments follow the field order above; SqlManager builds sites from its rows this way.
     */
    public SiteInfo(String id, String name1, String name2, String street, String zipCode, String city,
                    String email, String phone, String mobile, String taxNo, String homepage,
                    String description, String aboutUs, List<SiteArticleInfo> articleList,
                    List<SiteImageInfo> imageList, String latitude, String longitude, String lastUpdate) {
        this.id = id;
        this.name1 = name1;
        this.name2 = name2;
        this.street = street;
        this.zipCode = zipCode;
        this.city = city;
        this.email = email;
        this.phone = phone;
        this.mobile = mobile;
        this.taxNo = taxNo;
        this.homepage = homepage;
        this.description = description;
        this.aboutUs = aboutUs;
        this.articleList = articleList;
        this.imageList = imageList;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastUpdate = lastUpdate;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Distance in metres from the given location to this site. Without a location every site
     * gives 0, so a stable sort keeps the stored order. A site without usable coordinates gives
     * Double.MAX_VALUE and sorts after all others.
     */
    public double getDistance(Location location) {
        if (location == null) {
            return 0;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(getLatitude().trim().replace(',', '.'));
            lon = Double.parseDouble(getLongitude().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lon, results);
        return results[0];
    }

    public String getId() {
        return text(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName1() {
        return text(name1);
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return text(name2);
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getStreet() {
        return text(street);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return text(zipCode);
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return text(city);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return text(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return text(phone);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return text(mobile);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTaxNo() {
        return text(taxNo);
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHomepage() {
        return text(homepage);
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getDescription() {
        return text(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAboutUs() {
        return text(aboutUs);
    }

    public void setAboutUs(String aboutUs) {
        this.aboutUs = aboutUs;
    }

    /**
     * May be null when the answer had no ArticleList.
     */
    public List<SiteArticleInfo> getArticleList() {
        return articleList;
    }

    public void setArticleList(List<SiteArticleInfo> articleList) {
        this.articleList = articleList;
    }

    /**
     * May be null when the answer had no ImageList. FacilitiesFragment hands it to the gallery as
     * an ArrayList, which the parser, DicoUtils and SqlManager all create.
     */
    public List<SiteImageInfo> getImageList() {
        return imageList;
    }

    public void setImageList(List<SiteImageInfo> imageList) {
        this.imageList = imageList;
    }

    public String getLatitude() {
        return text(latitude);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return text(longitude);
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
