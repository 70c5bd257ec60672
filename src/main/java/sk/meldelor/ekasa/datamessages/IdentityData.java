/*
 * Parses an identity XML document with a pull parser and keeps the cash register, tax and
 * organization values, plus up to two addresses, for later read-only use. The constructor walks
 * the events once and maps each known element's local name to a small code, which then picks the
 * field that receives the element's text. Whether a PhysicalAddress element is nested inside
 * OrganizationUnit decides whether it becomes the organization address or the physical address.
 * getCompany and getShop then build printable multi-line text from these values, and getShop
 * relies on isOneAddress to leave out a second address that matches the first.
 */
package sk.meldelor.ekasa.datamessages;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IdentityData {

    String cashRegisterCode;
    String cashRegisterType;

    String organizationUnitName;
    String corporateBodyFullName;
    String icDph;
    String ico;

    String dic;

    /**
     * physicalAddress is filled from a PhysicalAddress element outside OrganizationUnit, and
     * organizationAddress from one inside it; each stays null if the document has no such element.
     */
    Address organizationAddress;
    Address physicalAddress;

    /**
     * Inner, non-static class whose fields are written directly by the enclosing constructor's
     * parse loop and only read through the getters.
     */
    public class Address {
        String buildingNumber;
        String country;
        String municipality;
        String propertyRegistrationNumber;
        String postalCode;
        String streetName;

        public String getBuildingNumber() {
            return buildingNumber;
        }

        public String getCountry() {
            return country;
        }

        public String getMunicipality() {
            return municipality;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getPropertyRegistrationNumber() {
            return propertyRegistrationNumber;
        }

        public String getStreetName() {
            return streetName;
        }

        /**
         * Appends the numbers after the street name with a space, joining both as
         * property/building when both are present, for example street "Main", property 12 and
         * building 3 give "Main 12/3"; with neither number the street name alone is returned.
         */
        public String getStreetNameWithNumbers() {
            String buffer = streetName;
            if (propertyRegistrationNumber != null && buildingNumber != null) {
                buffer += " " + propertyRegistrationNumber + "/" + buildingNumber;
            } else if (propertyRegistrationNumber != null) {
                buffer += " " + propertyRegistrationNumber;
            } else if (buildingNumber != null) {
                buffer += " " + buildingNumber;
            }
            return buffer;
        }
    }

    public IdentityData(String identityData) throws IOException, XmlPullParserException {
        // 0 while outside an OrganizationUnit element and 1 while inside it; the START_TAG and
        // END_TAG branches switch it.
        byte section = 0;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace awareness getName returns the local name, so prefixed elements still
        // match the plain names in the switch below.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(identityData));

        Address actualAddress = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Reset for every event so that unlisted elements and other event types keep -1, which
            // matches no case and is ignored.
            byte tag = -1;
            switch (event) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "Ico": tag = 3;
                            break;
                        case "Dic": tag = 2;
                            break;
                        case "IcDph": tag = 4;
                            break;
                        case "CorporateBodyFullName": tag = 5;
                            break;
                        case "OrganizationUnitName": tag = 6;
                            break;
                        case "CashRegisterCode": tag = 7;
                            break;
                        case "CashRegisterType": tag = 8;
                            break;
                        case "OrganizationUnit": tag = 0;
                            break;
                        case "PhysicalAddress": tag = 1;
                            break;
                        case "Country": tag = 9;
                            break;
                        case "Municipality": tag = 10;
                            break;
                        case "StreetName": tag = 11;
                            break;
                        case "BuildingNumber": tag = 12;
                            break;
                        case "PropertyRegistrationNumber": tag = 13;
                            break;
                        case "PostalCode": tag = 14;
                            break;
                    }
                    switch(tag) {
                        case  0: section = 1;
                            break;
                        // Each PhysicalAddress starts a fresh Address, and the section flag
                        // decides which field holds it.
                        case  1: actualAddress = new Address();
                            if (section == 0) {
                                physicalAddress = actualAddress;
                            } else {
                                organizationAddress = actualAddress;
                            }
                            break;
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the next() call at the bottom of the loop then steps past; a
                        // repeated element overwrites the earlier value.
                        case  2: dic = parser.nextText();
                            break;
                        case  3: ico = parser.nextText();
                            break;
                        case  4: icDph = parser.nextText();
                            break;
                        case  5: corporateBodyFullName = parser.nextText();
                            break;
                        case  6: organizationUnitName = parser.nextText();
                            break;
                        case  7: cashRegisterCode = parser.nextText();
                            break;
                        case  8: cashRegisterType = parser.nextText();
                            break;
                        // Address parts are written into whichever address was opened most
                        // recently, so they must follow a PhysicalAddress start tag.
                        case  9: actualAddress.country = parser.nextText();
                            break;
                        case 10: actualAddress.municipality = parser.nextText();
                            break;
                        case 11: actualAddress.streetName = parser.nextText();
                            break;
                        case 12: actualAddress.buildingNumber = parser.nextText();
                            break;
                        case 13: actualAddress.propertyRegistrationNumber = parser.nextText();
                            break;
                        case 14: actualAddress.postalCode = parser.nextText();
                            break;
                    }
                    break;
                }
                // Only the closing OrganizationUnit tag matters here: it returns the section to 0,
                // so a later PhysicalAddress counts as the physical address again.
                case XmlPullParser.END_TAG: {
                    switch (parser.getName()) {
                        case "OrganizationUnit": tag = 0;
                            break;
                    }
                    switch(tag) {
                        case  0: section = 0;
                            break;
                    }
                    break;
                }
            }
            event = parser.next();
        };
    }

    /**
     * Returns true when there is no organization address; otherwise country, municipality, street
     * name and postal code must match with equals, reading these four from organizationAddress
     * first.
     */
    private boolean isOneAddress() {
        if (organizationAddress != null) {
            boolean equalCountry = organizationAddress.country.equals(physicalAddress.country);
            boolean equalMuniccipality = organizationAddress.municipality.equals(physicalAddress.municipality);
            boolean equalStreetName = organizationAddress.streetName.equals(physicalAddress.streetName);
            boolean equalPostalCode = organizationAddress.postalCode.equals(physicalAddress.postalCode);
            boolean equalBuildingNumber = true;
            // The optional numbers count as equal when both are null; if only one is set, for
            // example organization building "5" and physical null, the result is false.
            if (organizationAddress.buildingNumber != null || physicalAddress.buildingNumber != null) {
                equalBuildingNumber = organizationAddress.buildingNumber != null
                        && organizationAddress.buildingNumber.equals(physicalAddress.buildingNumber);
            }
            boolean equalPropertyRegistrationNumber = true;
            if (organizationAddress.propertyRegistrationNumber != null || physicalAddress.propertyRegistrationNumber != null) {
                equalPropertyRegistrationNumber = organizationAddress.propertyRegistrationNumber != null
                        && organizationAddress.propertyRegistrationNumber.equals(physicalAddress.propertyRegistrationNumber);
            }
            return equalCountry && equalMuniccipality && equalStreetName && equalPostalCode && equalBuildingNumber && equalPropertyRegistrationNumber;
        } else {
            return true;
        }
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    public String getCashRegisterType() {
        return cashRegisterType;
    }

    /**
     * Builds three lines: the full corporate name, the physical street with its numbers, and the
     * postal code followed by the municipality.
     */
    public String getCompany() {
        String buffer = "";
        buffer += corporateBodyFullName;
        buffer += "\n";
        buffer += physicalAddress.getStreetNameWithNumbers();
        buffer += "\n";
        buffer += physicalAddress.postalCode;
        buffer += " ";
        buffer += physicalAddress.municipality;
        return buffer;
    }

    public String getCorporateBodyFullName() {
        return corporateBodyFullName;
    }

    public String getDic() {
        return dic;
    }

    public String getIcDph() {
        return icDph;
    }

    public String getIco() {
        return ico;
    }

    public Address getOrganizationAddress() {
        return organizationAddress;
    }

    public String getOrganizationUnitName() {
        return organizationUnitName;
    }

    public Address getPhysicalAddress() {
        return physicalAddress;
    }

    /**
     * Returns null when isOneAddress is true, which includes the case of no organization address;
     * otherwise it returns the unit name with a trailing newline when a name is present.
     */
    public String getShop() {
        String buffer = null;
        if (isOneAddress()) {
            buffer = null;
        } else if (organizationUnitName != null) {
            buffer = organizationUnitName;
            buffer += "\n";
        } else {
            // With no unit name, the organization address is written as two lines: street with
            // numbers, then postal code and municipality.
            buffer = organizationAddress.getStreetNameWithNumbers();
            buffer += "\n";
            buffer += organizationAddress.postalCode;
            buffer += " ";
            buffer += organizationAddress.municipality;
        }
        return buffer;
    }
}
