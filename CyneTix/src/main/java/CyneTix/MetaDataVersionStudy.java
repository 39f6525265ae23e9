package CyneTix;

import java.io.File;

/**
 * Holds one MetaDataVersion of an ODM file: its OID, Name and study OID, the file it came from
 * and, when it has an Include element, the OIDs that Include refers to.
 */
public class MetaDataVersionStudy {

    private String metaDataVersionOID = null;
    private String metaDataVersionName  = null;
    private String studyOID = null;
    /**
     * The Include fields start as false and null and are never set by the constructor; only their
     * setters change them.
     */
    private boolean hasInclude = false;
    /**
     * Only meaningful when hasInclude is true. Together with studyOIDInclude it names the
     * MetaDataVersion and study being included.
     */
    private String metaDataVersionOIDInclude = null;
    private String studyOIDInclude = null;
    /**
     * Kept per version so that versions read from different ODM files can be told apart.
     */
    private File odmFile = null;

    /**
     * Include details are not constructor arguments. Call setHasInclude and the two Include
     * setters after construction when the version has an Include element.
     */
    public MetaDataVersionStudy(String metaDataVersionOID, String metaDataVersionName, String studyOID, File odmFile) {
        this.metaDataVersionOID = metaDataVersionOID;
        this.metaDataVersionName = metaDataVersionName;
        this.studyOID = studyOID;
        this.odmFile = odmFile;
    }

    /**
     * Returns true if MetaDataVersion (MDV) has Include elements, false otherwise.
     * @return True if MetaDataVersion (MDV) has Include elements, false otherwise.
     */
    public boolean isHasInclude() {
        return hasInclude;
    }

    /**
     * Set to true if MetaDataVersion (MDV) has Include elements, false otherwise.
     * @param hasInclude
     */
    public void setHasInclude(boolean hasInclude) {
        this.hasInclude = hasInclude;
    }

    /**
     * Returns the value of the "Name" attribute of the MetaDataVersion element.
     * @return The value of the "Name" attribute of the MetaDataVersion element.
     */
    public String getMetaDataVersionName() {
        return metaDataVersionName;
    }

    /**
     * Sets the value of the "Name" attribute of the MetaDataVersion element.
     * @param metaDataVersionName
     */
    public void setMetaDataVersionName(String metaDataVersionName) {
        this.metaDataVersionName = metaDataVersionName;
    }

    /**
     * Returns the value of the "OID" attribute of the MetaDataVersion element.
     * @return The value of the "OID" attribute of the MetaDataVersion element.
     */
    public String getMetaDataVersionOID() {
        return metaDataVersionOID;
    }

    /**
     * Sets the value of the "OID" attribute of the MetaDataVersion element.
     * @param metaDataVersionOID
     */
    public void setMetaDataVersionOID(String metaDataVersionOID) {
        this.metaDataVersionOID = metaDataVersionOID;
    }

    /**
     * Returns the value of the "MetaDataVersionOID" attribute of the Include element
     * in the relative MetaDataVersion node.
     * @return The value of the "MetaDataVersionOID" attribute of the Include element.
     */
    public String getMetaDataVersionOIDInclude() {
        return metaDataVersionOIDInclude;
    }

    /**
     * Sets the value of the "MetaDataVersionOID" attribute of the Include element.
     * @param metaDataVersionOIDInclude
     */
    public void setMetaDataVersionOIDInclude(String metaDataVersionOIDInclude) {
        this.metaDataVersionOIDInclude = metaDataVersionOIDInclude;
    }

    /**
     * Returns the value of the "StudyOID" attribute of the MetaDataVersion element.
     * @return The value of the "StudyOID" attribute of the MetaDataVersion element.
     */
    public String getStudyOID() {
        return studyOID;
    }

    /**
     * Sets to value of the "StudyOID" attribute of the MetaDataVersion element.
     * @param studyOID
     */
    public void setStudyOID(String studyOID) {
        this.studyOID = studyOID;
    }

    /**
     * Returns the value of the "StudyOID" attribute of the Include element
     * in the relative MetaDataVersion node.
     * @return The value of the "StudyOID" attribute of the Include element
     */
    public String getStudyOIDInclude() {
        return studyOIDInclude;
    }

    /**
     * Sets to value of the "StudyOID" attribute of the Include element.
     * @param studyOIDInclude
     */
    public void setStudyOIDInclude(String studyOIDInclude) {
        this.studyOIDInclude = studyOIDInclude;
    }

    /**
     * Returns the odmFile instance variable: path of ODM file to which the MetaDataVersion
     * node belongs.
     * @return odmFile
     */
    public File getOdmFile() {
        return odmFile;
    }

    /**
     * Sets the odmFile instance variable.
     * @param odmFile
     */
    public void setOdmFile(File odmFile) {
        this.odmFile = odmFile;
    }
}
