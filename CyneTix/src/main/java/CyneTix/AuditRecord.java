/*
 * A mutable record of string fields for one audit entry: study, metadata version, investigator and
 * site identifiers, a transaction type, the chain of study event, form, item group and item with
 * their repeat keys, the item value, and audit details such as user, location, edit point,
 * imputation method, timestamp, reason for change and source ID. Every field starts as null and
 * each accessor pair stores or returns the value unchanged. The one exception is setItemOID, which
 * also prints the value to standard output. clone produces a field-by-field copy, so records can
 * be duplicated and then changed separately.
 */
package CyneTix;

/**
 * Implementing Cloneable is what lets Object.clone in clone() succeed instead of throwing
 * CloneNotSupportedException.
 */
public class AuditRecord implements java.lang.Cloneable
{
	/**
	 * No constructor sets any field, so each getter returns null until its setter has been called;
	 * callers must allow for null on any field.
	 */
	private String subjectKey=null; 
	private String studyOID=null;
	private String metaDataVersionOID=null;
	private String investigatorOID=null;
	private String siteOID=null;
	private String transactionType=null;
	private String studyEventOID=null;
	/**
	 * Repeat keys are kept as strings beside the OID they qualify, with no check that the key and
	 * OID are set together.
	 */
	private String studyEventRepeatKey=null;
	private String formOID=null;
	private String formRepeatKey=null;
	private String itemGroupOID=null;
	private String itemGroupRepeatKey=null;
	private String itemOID=null;
	private String itemValue=null;
	private String auditRecordID=null;
	private String elementLevel=null;
	//AuditRecord-related attributes
	private String auditRecordUserOID=null;
	private String auditRecordLocationOID=null;
	private String auditRecordEditPoint=null;
	private String auditRecordUsedImputationMethod=null;
	/**
	 * The timestamp is stored as given, with no parsing or format check, so any string is
	 * accepted.
	 */
	private String auditRecordDateTimeStamp=null;
	private String auditRecordReasonForChange=null;
	private String auditRecordSourceID=null;


	public String getAuditRecordDateTimeStamp() {
		return auditRecordDateTimeStamp;
	}
	public void setAuditRecordDateTimeStamp(String auditRecordDateTimeStamp) {
		this.auditRecordDateTimeStamp = auditRecordDateTimeStamp;
	}
	public String getAuditRecordEditPoint() {
		return auditRecordEditPoint;
	}
	public void setAuditRecordEditPoint(String auditRecordEditPoint) {
		this.auditRecordEditPoint = auditRecordEditPoint;
	}
	public String getAuditRecordLocationOID() {
		return auditRecordLocationOID;
	}
	public void setAuditRecordLocationOID(String auditRecordLocationOID) {
		this.auditRecordLocationOID = auditRecordLocationOID;
	}
	public String getAuditRecordReasonForChange() {
		return auditRecordReasonForChange;
	}
	public void setAuditRecordReasonForChange(String auditRecordReasonForChange) {
		this.auditRecordReasonForChange = auditRecordReasonForChange;
	}
	public String getAuditRecordSourceID() {
		return auditRecordSourceID;
	}
	public void setAuditRecordSourceID(String auditRecordSourceID) {
		this.auditRecordSourceID = auditRecordSourceID;
	}
	public String getAuditRecordUsedImputationMethod() {
		return auditRecordUsedImputationMethod;
	}
	public void setAuditRecordUsedImputationMethod(
			String auditRecordUsedImputationMethod) {
		this.auditRecordUsedImputationMethod = auditRecordUsedImputationMethod;
	}
	public String getAuditRecordUserOID() {
		return auditRecordUserOID;
	}
	public void setAuditRecordUserOID(String auditRecordUserOID) {
		this.auditRecordUserOID = auditRecordUserOID;
	}
	public String getFormOID() {
		return formOID;
	}
	public void setFormOID(String formOID) {
		this.formOID = formOID;
	}
	public String getFormRepeatKey() {
		return formRepeatKey;
	}
	public void setFormRepeatKey(String formRepeatKey) {
		this.formRepeatKey = formRepeatKey;
	}
	public String getInvestigatorOID() {
		return investigatorOID;
	}
	public void setInvestigatorOID(String investigatorOID) {
		this.investigatorOID = investigatorOID;
	}
	public String getItemGroupOID() {
		return itemGroupOID;
	}
	public void setItemGroupOID(String itemGroupOID) {
		this.itemGroupOID = itemGroupOID;
	}
	public String getItemGroupRepeatKey() {
		return itemGroupRepeatKey;
	}
	public void setItemGroupRepeatKey(String itemGroupRepeatKey) {
		this.itemGroupRepeatKey = itemGroupRepeatKey;
	}
	public String getItemOID() {
		return itemOID;
	}
	public void setItemOID(String itemOID) {
		this.itemOID = itemOID;
		// Each call writes a line to standard output, including when the value is null.
		System.out.println("Received ItemOID = "+this.itemOID);
	}
	public String getItemValue() {
		return itemValue;
	}
	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
	public String getMetaDataVersionOID() {
		return metaDataVersionOID;
	}
	public void setMetaDataVersionOID(String metaDataVersionOID) {
		this.metaDataVersionOID = metaDataVersionOID;
	}
	public String getSiteOID() {
		return siteOID;
	}
	public void setSiteOID(String siteOID) {
		this.siteOID = siteOID;
	}
	public String getStudyEventOID() {
		return studyEventOID;
	}
	public void setStudyEventOID(String studyEventOID) {
		this.studyEventOID = studyEventOID;
	}
	public String getStudyEventRepeatKey() {
		return studyEventRepeatKey;
	}
	public void setStudyEventRepeatKey(String studyEventRepeatKey) {
		this.studyEventRepeatKey = studyEventRepeatKey;
	}
	public String getStudyOID() {
		return studyOID;
	}
	public void setStudyOID(String studyOID) {
		this.studyOID = studyOID;
	}
	public String getSubjectKey() {
		return subjectKey;
	}
	public void setSubjectKey(String subjectKey) {
		this.subjectKey = subjectKey;
	}
	public String getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	public String getAuditRecordID() {
		return auditRecordID;
	}
	public void setAuditRecordID(String auditRecordID) {
		this.auditRecordID = auditRecordID;
	}
	public String getElementLevel() {
		return elementLevel;
	}
	public void setElementLevel(String elementLevel) {
		this.elementLevel = elementLevel;
	}
	/**
	 * The copy is shallow, but every field is an immutable String, so calling a setter on the copy
	 * never changes the original; callers must cast the Object result back to AuditRecord.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(
				CloneNotSupportedException e)
		{
			
			// Turning the checked exception into an unchecked Error keeps clone free of a throws
			// clause.
			throw new Error("This should not occur since we implement Cloneable");
		}
	}	

}
