/*
 * Models one receipt or location message, filled either by the setters or by parsing XML in the
 * second constructor. Parsing copies attributes from Header, ReceiptData, Item, LocationData,
 * PhysicalAddress and Gps elements, plus the text of PKP, OKP and Other, into string fields and a
 * list of ReceiptItem objects. createAmountsAndVats can derive the total and VAT strings from the
 * items. toReportString then lays out a text block whose shape depends on receiptType, and
 * createQrCode supplies its QR line. The two VAT rates are static, so every instance shares them.
 */
package sk.meldelor.ekasa.datamessages;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataMessage {
	/**
	 * These codes are the cases of toReportString's switch. ND, PD, UF, VK and VY each get their
	 * own layout; UZ and any unknown code fall through to the location layout.
	 */
	public static final String RECEIPT_TYPE_NEPLATNY_DOKLAD = "ND";
	public static final String RECEIPT_TYPE_POKLADNICNY_DOKLAD = "PD";
	public static final String RECEIPT_TYPE_UHRADA_FAKTURY = "UF";
	public static final String RECEIPT_TYPE_UZ = "UZ";
	public static final String RECEIPT_TYPE_VKLAD = "VK";
	public static final String RECEIPT_TYPE_VYBER = "VY";
	/**
	 * Static and mutable: setVatRateBasic or setVatRateReduced on any instance changes the rate
	 * for every message. Items are matched to these rates by exact double equality.
	 */
	public static double vatRateBasic = 20;
	public static double vatRateReduced = 10;
	                                  
	String receiptId;                 
	String axisX;                     
	String axisY;                     
	String buildingNumber;            
	String municipality;              
	String postalCode;                
	String propertyRegistrationNumber;
	String streetName;                
	String cashRegisterCode;          
	String createDate;                
	String dic;                       
	String okp;                       
	String pkp;   
	String receiptNumber;             
	String invoiceNumber;
	String paragonNumber;             
	String receiptType;              
	String reducedVatAmount;          
	String taxBaseBasic;              
	String taxBaseReduced;            
	String taxFreeAmount;             
	String amount;                    
	String basicVatAmount;            
	String customerId;                
	String customerIdType;            
	String icDph;                     
	String ico;   
	String issueDate;
	/**
	 * The "false" default only survives the no-argument constructor. Parsing a Header replaces it
	 * with that element's Exception attribute, which is null when the attribute is absent.
	 */
	String exception = "false";        
	String paragon;                          
	String swId;
	String locationOther;  
	String requestDate;               
	String sendingCount;
	String uuid;
	
	/**
	 * Filled in document order by parsing or through addItem. getItems returns this list itself,
	 * so callers can change it.
	 */
	List<ReceiptItem> items = new ArrayList<ReceiptItem>();
	
	public DataMessage()
	{
	}
		
	/**
	 * Any unparsable value, including a missing attribute (null), becomes NaN instead of throwing.
	 * A NaN then matches no VAT rate in the comparisons below.
	 */
	private double parseDoubleOrNaN(String val)
	{
		try
		{
			return Double.parseDouble(val);
		}
		catch (Exception e)
		{
			return Double.NaN;
		}
	}
	
	/**
	 * Walks the whole document once. Attributes are read with the empty namespace, so only
	 * unprefixed attribute names are found.
	 */
	public DataMessage(String xml) throws IOException, XmlPullParserException 
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    
	    XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) 
			{
				switch (parser.getName())
				{
					case "Header":
						this.swId = parser.getAttributeValue("", "SwId");
						this.exception = parser.getAttributeValue("", "Exception");
						this.requestDate = parser.getAttributeValue("", "RequestDate");
						this.sendingCount = parser.getAttributeValue("", "SendingCount");
						this.uuid = parser.getAttributeValue("", "Uuid");
					break;
					// CashRegisterCode, CreateDate and Dic are also written by LocationData, so
					// whichever of the two elements comes later in the document decides their
					// values.
					case "ReceiptData":
						this.receiptNumber = parser.getAttributeValue("", "ReceiptNumber");
						this.invoiceNumber = parser.getAttributeValue("", "InvoiceNumber");
						this.paragonNumber = parser.getAttributeValue("", "ParagonNumber");
						this.createDate = parser.getAttributeValue("", "CreateDate");
						this.receiptType = parser.getAttributeValue("", "ReceiptType");
						this.reducedVatAmount = parser.getAttributeValue("", "ReducedVatAmount");
						this.taxBaseBasic = parser.getAttributeValue("", "TaxBaseBasic");
						this.taxBaseReduced = parser.getAttributeValue("", "TaxBaseReduced");
						this.taxFreeAmount = parser.getAttributeValue("", "TaxFreeAmount");
						this.amount = parser.getAttributeValue("", "Amount");
						this.cashRegisterCode = parser.getAttributeValue("", "CashRegisterCode");
						this.basicVatAmount = parser.getAttributeValue("", "BasicVatAmount");
						this.customerId = parser.getAttributeValue("", "CustomerId");
						this.customerIdType = parser.getAttributeValue("", "CustomerIdType");
						this.dic = parser.getAttributeValue("", "Dic");
						this.icDph = parser.getAttributeValue("", "IcDph");
						this.ico = parser.getAttributeValue("", "Ico");
						this.issueDate = parser.getAttributeValue("", "IssueDate");
						this.paragon = parser.getAttributeValue("", "Paragon");
					break;
					// A new ReceiptItem is created for each Item element, so repeated Item tags
					// accumulate; other repeated elements just overwrite earlier values.
					case "Item":
						ReceiptItem item = new ReceiptItem();
						item.itemType = parser.getAttributeValue("", "ItemType");
						item.name = parser.getAttributeValue("", "Name");
						item.referenceReceiptId = parser.getAttributeValue("", "ReferenceReceiptId");
						item.price = parseDoubleOrNaN(parser.getAttributeValue("", "Price"));
						item.quantity = parseDoubleOrNaN(parser.getAttributeValue("", "Quantity"));
						item.vatRate = parseDoubleOrNaN(parser.getAttributeValue("", "VatRate"));
						item.specialRegulation = parser.getAttributeValue("", "SpecialRegulation");
						item.sellerIdType = parser.getAttributeValue("", "SellerIdType");
						item.sellerId = parser.getAttributeValue("", "SellerId");
						item.voucherNumber = parser.getAttributeValue("", "VoucherNumber");
						this.items.add(item);
					break;
					// nextText consumes the element's text and requires it to contain no child
					// elements.
					case "PKP":
						this.pkp = parser.nextText();
					break;
					case "OKP":
						this.okp = parser.nextText();
					break;
					case "LocationData":
						this.cashRegisterCode = parser.getAttributeValue("", "CashRegisterCode");
						this.createDate = parser.getAttributeValue("", "CreateDate");
						this.dic = parser.getAttributeValue("", "Dic");
					break;
					case "PhysicalAddress":
						this.buildingNumber = parser.getAttributeValue("", "BuildingNumber");
						this.municipality = parser.getAttributeValue("", "Municipality");
						this.postalCode = parser.getAttributeValue("", "PostalCode");
						this.propertyRegistrationNumber = parser.getAttributeValue("", "PropertyRegistrationNumber");
						this.streetName = parser.getAttributeValue("", "StreetName");
					break;
					case "Gps":
						this.axisX = parser.getAttributeValue("", "AxisX");
						this.axisY = parser.getAttributeValue("", "AxisY");
					break;
					case "Other":
						this.locationOther = parser.nextText();
					break;
				}
			}
			eventType = parser.next();
		}
	}
	
	/**
	 * Appends without checks; duplicates and null are kept as given.
	 */
	public void addItem(ReceiptItem item)
	{
		this.items.add(item);
	}
	
	/**
	 * Builds the total, both VAT amounts, both tax bases and the tax-free amount as strings with
	 * two decimals, overwriting any parsed values. Each item's price is taken as VAT-inclusive, so
	 * each tax base is its rate group's sum minus the VAT computed for that sum.
	 */
	@Deprecated
	public void createAmountsAndVats()
	{
		double basicVatBase = 0;
		double reducedVatBase = 0;
		double totalAmount = 0;
		double taxFreeAmount = 0;
		
		// Every price counts toward the total, but only prices whose rate equals a static rate or
		// 0 reach a group. Prices with any other rate, or with a NaN rate, land only in the total,
		// and a NaN price makes every sum it touches NaN.
		for(ReceiptItem item : this.items)
		{
			totalAmount += item.price;
			if(item.vatRate == DataMessage.vatRateBasic)
			{
				basicVatBase += item.price;
			}
			if(item.vatRate == DataMessage.vatRateReduced)
			{
				reducedVatBase += item.price;
			}
			if(item.vatRate == 0)
			{
				taxFreeAmount += item.price;
			}
		}
		

		double basicVatAmount = MessageUtils.computeVatAmount(basicVatBase, DataMessage.vatRateBasic);
		double reducedVatAmount = MessageUtils.computeVatAmount(reducedVatBase, DataMessage.vatRateReduced);
		
		this.amount = MessageUtils.formatNumber(totalAmount, 2);	
		this.basicVatAmount = MessageUtils.formatNumber(basicVatAmount, 2);
		this.reducedVatAmount = MessageUtils.formatNumber(reducedVatAmount, 2);
		this.taxBaseBasic = MessageUtils.formatNumber(basicVatBase-basicVatAmount, 2);
		this.taxBaseReduced = MessageUtils.formatNumber(reducedVatBase-reducedVatAmount, 2);
		this.taxFreeAmount = MessageUtils.formatNumber(taxFreeAmount, 2);
	}

	/**
	 * Returns receiptId whenever one is set. Otherwise it composes the code from okp,
	 * cashRegisterCode, a compressed createDate, receiptNumber and amount.
	 */
	public String createQrCode()
	{
		String qrCode;
		// The fallback takes characters 2–3, 5–6, 8–9, 11–12, 14–15 and 17–18 of createDate. For a
		// value shaped yyyy-MM-ddTHH:mm:ss this yields yyMMddHHmmss. A createDate shorter than 19
		// characters, or a null one, throws.
		if(this.receiptId == null || this.receiptId.isEmpty())
		{
			// Without a receipt id: OKP:cash register code:yyMMddHHmmss:receipt number:amount
			String tmp = this.createDate.substring(2, 4) + this.createDate.substring(5, 7) + this.createDate.substring(8, 10);
			String tmp2 = this.createDate.substring(11, 13) + this.createDate.substring(14, 16) + this.createDate.substring(17, 19);
			qrCode = this.okp + ":" + this.cashRegisterCode + ":" + tmp + tmp2 + ":" + this.receiptNumber + ':' + this.amount;
		}
		else
		{
			qrCode = this.receiptId;
		}
		return qrCode;
	}
	
	public String getAmount() {
		return this.amount;
	}

	public String getAxisX() {
		return this.axisX;
	}

	public String getAxisY() {
		return this.axisY;
	}

	public String getBasicVatAmount() {
		return this.basicVatAmount;
	}

	public String getBuildingNumber() {
		return this.buildingNumber;
	}

	public String getCashRegisterCode() {
		return this.cashRegisterCode;
	}

	public String getCreateDate() {
		return this.createDate;
	}

	public String getCustomerId() {
		return this.customerId;
	}

	public String getCustomerIdType() {
		return this.customerIdType;
	}

	public String getDic() {
		return this.dic;
	}

	public String getException() {
		return this.exception;
	}

	public String getIcDph() {
		return this.icDph;
	}

	public String getIco() {
		return this.ico;
	}

	public String getInvoiceNumber() {
		return this.invoiceNumber;
	}

	public String getIssueDate() {
		return this.issueDate;
	}

	public List<ReceiptItem> getItems() {
		return this.items;
	}

	public String getLocationOther() {
		return this.locationOther;
	}

	public String getMunicipality() {
		return this.municipality;
	}

	public String getOkp() {
		return this.okp;
	}

	public String getParagonNumber() {
		return this.paragonNumber;
	}

	public String getPkp() {
		return this.pkp;
	}

	public String getPostalCode() {
		return this.postalCode;
	}

	public String getPropertyRegistrationNumber() {
		return this.propertyRegistrationNumber;
	}

	public String getReceiptId() {
		return this.receiptId;
	}

	public String getReceiptNumber() {
		return this.receiptNumber;
	}

	public String getReceiptType() {
		return this.receiptType;
	}

	public String getReducedVatAmount() {
		return this.reducedVatAmount;
	}

	public String getSendingCount() {
		return this.sendingCount;
	}

	public String getStreetName() {
		return this.streetName;
	}

	public String getTaxBaseBasic() {
		return this.taxBaseBasic;
	}

	public String getTaxBaseReduced() {
		return this.taxBaseReduced;
	}

	public String getTaxFreeAmount() {
		return this.taxFreeAmount;
	}

	public String getUuid() {
		return this.uuid;
	}

	public double getVatRateBasic() {
		return DataMessage.vatRateBasic;
	}

	public double getVatRateReduced() {
		return DataMessage.vatRateReduced;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setAxisX(String axisX) {
		this.axisX = axisX;
	}

	public void setAxisY(String axisY) {
		this.axisY = axisY;
	}

	public void setBasicVatAmount(String basicVatAmount) {
		this.basicVatAmount = basicVatAmount;
	}

	public void setBuildingNumber(String buildingNumber) {
		this.buildingNumber = buildingNumber;
	}

	public void setCashRegisterCode(String cashRegisterCode) {
		this.cashRegisterCode = cashRegisterCode;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setCustomerIdType(String customerIdType) {
		this.customerIdType = customerIdType;
	}

	public void setDic(String dic) {
		this.dic = dic;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public void setIcDph(String icDph) {
		this.icDph = icDph;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setLocationOther(String locationOther) {
		this.locationOther = locationOther;
	}

	public void setMunicipality(String municipality) {
		this.municipality = municipality;
	}

	public void setOkp(String okp) {
		this.okp = okp;
	}

	public void setParagon(String paragon) {
		this.paragon = paragon;
	}

	public void setParagonNumber(String paragonNumber) {
		this.paragonNumber = paragonNumber;
	}

	public void setPkp(String pkp) {
		this.pkp = pkp;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setPropertyRegistrationNumber(String propertyRegistrationNumber) {
		this.propertyRegistrationNumber = propertyRegistrationNumber;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public void setReceiptType(String receiptType) {
		this.receiptType = receiptType;
	}

	public void setReducedVatAmount(String reducedVatAmount) {
		this.reducedVatAmount = reducedVatAmount;
	}

	public void setSendingCount(String sendingCount) {
		this.sendingCount = sendingCount;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public void setTaxBaseBasic(String taxBaseBasic) {
		this.taxBaseBasic = taxBaseBasic;
	}

	public void setTaxBaseReduced(String taxBaseReduced) {
		this.taxBaseReduced = taxBaseReduced;
	}

	public void setTaxFreeAmount(String taxFreeAmount) {
		this.taxFreeAmount = taxFreeAmount;
	}

	public void setVatRateBasic(double vatRateBasic) {
		DataMessage.vatRateBasic = vatRateBasic;
	}

	public void setVatRateReduced(double vatRateReduced) {
		DataMessage.vatRateReduced = vatRateReduced;
	}
	
	/**
	 * Returns one layout per receipt type, with lines separated by '\n' and always ending in '\n',
	 * except for the location layout. Dates go through MessageUtils formatting. The PD and UF
	 * layouts end with a "QR: " line from createQrCode.
	 */
	public String toReportString()
	{
		StringBuilder sb = new StringBuilder();
		// A String switch throws on null, so a null type is stored back as "" and the message then
		// takes the default layout.
		if(this.receiptType == null)
		{
			this.receiptType = "";
		}
		
		switch(this.receiptType)
		{
			case DataMessage.RECEIPT_TYPE_NEPLATNY_DOKLAD:
				sb.append(this.receiptNumber);
				sb.append('\n').append("NEPLATNÝ DOKLAD");
				sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.createDate));
				// The ND layout prints item lines, then one summary line per rate group that
				// occurs. The flags below record which groups occur.
				boolean anyBasicVat = false;
				boolean anyReducedVat = false;
				boolean anyExemptVat = false;
				for(ReceiptItem item : this.items)
				{
					sb.append('\n').append(item.toRecordLine());
					// VAT summary lines are added only when IcDph is set
					if(this.icDph != null
							&& !this.icDph.isEmpty())
					{
						if(item.vatRate == DataMessage.vatRateBasic)
						{
							anyBasicVat = true;
						}
						else
						{
							if(item.vatRate == DataMessage.vatRateReduced)
							{
								anyReducedVat = true;
							}
							else
							{
								// Any rate other than the two static ones counts as exempt,
								// including 0, NaN or a stale rate left after the static rates
								// change.
								anyExemptVat = true;
							}
						}
					}
				}
				if(this.taxBaseBasic != null
						&& anyBasicVat)
				{
					// A summary line reads base;rate;vat. The rate is appended as a double, so a
					// rate of 20 prints as "20.0".
					sb.append('\n').append(this.taxBaseBasic).append(';').append(this.getVatRateBasic()).append(';').append(this.basicVatAmount);
				}
				if(this.taxBaseReduced != null
						&& anyReducedVat)
				{
					sb.append('\n').append(this.taxBaseReduced).append(';').append(this.getVatRateReduced()).append(';').append(this.reducedVatAmount);
				}
				if(this.taxFreeAmount != null
						&& anyExemptVat)
				{
					// The tax-free line uses a fixed "0.0" rate and "0.00" VAT, matching the shape
					// of the rated lines.
					sb.append('\n').append(this.taxFreeAmount).append(';').append("0.0").append(';').append("0.00");
				}
				
				sb.append('\n').append(this.amount);
				
				if(this.customerId != null)
				{
					sb.append('\n').append(this.customerId);
				}
				sb.append('\n');
			break;
			// The withdrawal and deposit layouts (VY and VK) print only the number, a title, the
			// date and the amount.
			case DataMessage.RECEIPT_TYPE_VYBER:
				sb.append(this.receiptNumber);
				sb.append('\n').append("VÝBER");
				sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.createDate));
				sb.append('\n').append(this.amount);
				sb.append('\n');
			break;
			case DataMessage.RECEIPT_TYPE_VKLAD:
				sb.append(this.receiptNumber);
				sb.append('\n').append("VKLAD");
				sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.createDate));
				sb.append('\n').append(this.amount);
				sb.append('\n');
			break;
			// The UF layout has no title line; the invoice number sits between the date and the
			// amount.
			case DataMessage.RECEIPT_TYPE_UHRADA_FAKTURY:
				sb.append(this.receiptNumber);
				sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.createDate));
				sb.append('\n').append(this.invoiceNumber);
				sb.append('\n').append(this.amount);
				if(this.customerId != null)
				{
					sb.append('\n').append(this.customerId);
				}
				// Only the exact string "true" counts. In that case the paragon number, the issue
				// date, and createDate in date-only form are appended.
				if("true".equals(this.paragon))
				{
					sb.append('\n').append(this.paragonNumber);
					sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.issueDate));
					sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsDateString(this.createDate));
				}
				sb.append('\n').append("QR: ").append(this.createQrCode());
				sb.append('\n');
			break;
			// For PD, the createDate line after the number is skipped when paragon is "true". The
			// paragon block further down then shows createDate in date-only form instead.
			case DataMessage.RECEIPT_TYPE_POKLADNICNY_DOKLAD:
				sb.append(this.receiptNumber);
				if(!("true".equals(this.paragon)))
				{
					sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.createDate));
				}
				boolean anyBasicVat2 = false;
				boolean anyReducedVat2 = false;
				boolean anyExemptVat2 = false;
				for(ReceiptItem item : this.items)
				{
					sb.append('\n').append(item.toRecordLine());
					// VAT summary lines are added only when IcDph is set
					if(this.icDph != null
							&& !this.icDph.isEmpty())
					{
						if(item.vatRate == DataMessage.vatRateBasic)
						{
							anyBasicVat2 = true;
						}
						else
						{
							if(item.vatRate == DataMessage.vatRateReduced)
							{
								anyReducedVat2 = true;
							}
							else
							{
								anyExemptVat2 = true;
							}
						}
					}
				}
				if(this.taxBaseBasic != null
						&& anyBasicVat2)
				{
					sb.append('\n').append(this.taxBaseBasic).append(';').append(this.getVatRateBasic()).append(';').append(this.basicVatAmount);
				}
				if(this.taxBaseReduced != null
						&& anyReducedVat2)
				{
					sb.append('\n').append(this.taxBaseReduced).append(';').append(this.getVatRateReduced()).append(';').append(this.reducedVatAmount);
				}
				if(this.taxFreeAmount != null
						&& anyExemptVat2)
				{
					sb.append('\n').append(this.taxFreeAmount).append(';').append("0.0").append(';').append("0.00");
				}
				
				sb.append('\n').append(this.amount);
				
				if(this.customerId != null)
				{
					sb.append('\n').append(this.customerId);
				}		
				
				if("true".equals(this.paragon))
				{
					sb.append('\n').append(this.paragonNumber);
					sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsString(this.issueDate));
					sb.append('\n').append(MessageUtils.getNormalizedDatetimeAsDateString(this.createDate));
				}
				sb.append('\n').append("QR: ").append(this.createQrCode());
				sb.append('\n');
			break;
			// The location layout prints axisX;axisY;streetName,municipality;locationOther. Null
			// parts become empty, so a message with no location data gives ";;,;" plus a newline.
			default:
				sb.append(this.axisX == null ? "" : this.axisX).append(";");
				sb.append(this.axisY == null ? "" : this.axisY).append(";");
				sb.append(this.streetName == null ? "" : this.streetName).append(",");
				sb.append(this.municipality == null ? "" : this.municipality).append(";");
				sb.append(this.locationOther == null ? "" : this.locationOther).append("\n");
		}
		return sb.toString();
	}
}
