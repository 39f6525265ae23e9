<?xml version="1.0" encoding="UTF-8"?>
<!--
  resultdoc_extended.xml -> temp.xhtml. Renders what a tree leaf, a find: link or a subset gives:
  definitions and AdminData entries (any element, as nested tables), clinical ItemGroupData
  (Results/@Type 'ClinicalData') and audit record subsets (Results/@Type 'AuditRecordsSubset').
  AuditRecords_stats.xsl imports this sheet for its page frame.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml" xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:c="urn:CyneTix" exclude-result-prefixes="xs c">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <!-- 0: one table per ItemGroup per Subject; 1: all Subjects in one table; 2: one row per item (subsets) -->
  <xsl:param name="ITEMGROUPPRESENTATION" select="0"/>
  <xsl:param name="ODMVERSION" select="string(/Results/@ODMVersion)"/>
  <xsl:param name="SHOWINVESTIGATORINFO" select="'true'"/>
  <xsl:param name="SHOWSITEINFO" select="'true'"/>
  <xsl:param name="FONTSIZE" select="'small'"/>
  <xsl:param name="ADDHYPERLINKSTOMETADATA" select="'true'"/>
  <xsl:param name="ADDHYPERLINKSTOADMINDATA" select="'true'"/>
  <xsl:param name="DATETIMESTAMPASTEXT" select="'false'"/>
  <xsl:param name="INHERITAUDITRECORDS" select="'false'"/>
  <xsl:param name="INHERITSIGNATURES" select="'false'"/>
  <xsl:param name="INHERITANNOTATIONS" select="'false'"/>

  <xsl:variable name="results" select="/Results"/>
  <xsl:variable name="defs" select="/Results/ODMDefinitions/*"/>
  <xsl:variable name="admin" select="('User', 'Location', 'SignatureDef')"/>
  <!-- the study and version that definitions are looked up in (audit record subsets name them per record) -->
  <xsl:variable name="studyoid" select="($results/@StudyOID, $results/*/@StudyOID)[1]"/>
  <xsl:variable name="mdvoid" select="($results/@MetaDataVersionOID, $results/*/@MetaDataVersionOID)[1]"/>

  <!-- the kind of definition an OID attribute or element refers to -->
  <xsl:function name="c:kind" as="xs:string?">
    <xsl:param name="name" as="xs:string"/>
    <xsl:variable name="kinds" select="('ItemOID', 'ItemDef', 'ItemGroupOID', 'ItemGroupDef', 'FormOID', 'FormDef',
        'StudyEventOID', 'StudyEventDef', 'CodeListOID', 'CodeList', 'MethodOID', 'MethodDef',
        'ImputationMethodOID', 'ImputationMethod', 'CollectionExceptionConditionOID', 'ConditionDef',
        'MeasurementUnitOID', 'MeasurementUnit', 'UserOID', 'User', 'InvestigatorOID', 'User',
        'LocationOID', 'Location', 'SiteOID', 'Location', 'SignatureOID', 'SignatureDef')"/>
    <xsl:sequence select="$kinds[index-of($kinds, $name)[1] + 1]"/>
  </xsl:function>

  <!-- the readable name of what an OID refers to, else the OID -->
  <xsl:function name="c:name" as="xs:string">
    <xsl:param name="kind" as="xs:string?"/>
    <xsl:param name="oid" as="xs:string?"/>
    <xsl:variable name="def" select="$defs[local-name() = $kind][@OID = $oid][1]"/>
    <xsl:variable name="name" select="normalize-space(string-join(($def/@Name, $def/*[local-name()='FullName'],
        ($def/*[local-name()=('FirstName', 'LastName')])[not($def/*[local-name()='FullName'])],
        $def/*[local-name()='Meaning']), ' '))"/>
    <xsl:sequence select="if ($name) then $name else string($oid)"/>
  </xsl:function>

  <!-- the query of a find: link to a definition or AdminData entry -->
  <xsl:function name="c:find" as="xs:string">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:param name="oid" as="xs:string"/>
    <xsl:variable name="study" select="concat('/*[name()=''ODM'']/*[name()=''Study''][@OID=''', $studyoid, ''']')"/>
    <xsl:sequence select="concat(
        if ($kind = $admin) then '/*[name()=''ODM'']/*[name()=''AdminData'']'
        else if ($kind = 'MeasurementUnit') then concat($study, '/*[name()=''BasicDefinitions'']')
        else concat($study, '/*[name()=''MetaDataVersion''][@OID=''', $mdvoid, ''']'),
        '/*[name()=''', $kind, '''][@OID=''', $oid, ''']')"/>
  </xsl:function>

  <!-- a date and time as in the file, or as readable text -->
  <xsl:function name="c:dts" as="xs:string">
    <xsl:param name="value" as="xs:string?"/>
    <xsl:variable name="v" select="normalize-space($value)"/>
    <xsl:sequence select="if ($DATETIMESTAMPASTEXT != 'true') then $v
        else if ($v castable as xs:dateTime) then format-dateTime(xs:dateTime($v), '[D] [MNn] [Y], [H01]:[m01]:[s01]')
        else if ($v castable as xs:date) then format-date(xs:date($v), '[D] [MNn] [Y]')
        else $v"/>
  </xsl:function>

  <!-- the value of an ItemData (ODM 1.2 Value attribute, or the text of an ODM 1.3 ItemDataXXX) -->
  <xsl:function name="c:value" as="xs:string">
    <xsl:param name="item" as="element()"/>
    <xsl:sequence select="if ($item/@Value) then string($item/@Value) else normalize-space(string-join($item/text(), ''))"/>
  </xsl:function>

  <!-- the name of what an OID refers to, as a find: link where the options ask for one -->
  <xsl:template name="ref">
    <xsl:param name="kind" as="xs:string?"/>
    <xsl:param name="oid" as="xs:string?"/>
    <xsl:choose>
      <xsl:when test="$oid and (($kind = $admin and $ADDHYPERLINKSTOADMINDATA = 'true')
          or ($kind and not($kind = $admin) and $ADDHYPERLINKSTOMETADATA = 'true'))">
        <a href="find:{c:find($kind, $oid)}"><xsl:value-of select="c:name($kind, $oid)"/></a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="c:name($kind, $oid)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the page frame -->
  <xsl:template match="/">
    <html>
      <head>
        <title>ODM Viewer - <xsl:value-of select="(/*/@Type, local-name(/*))[1]"/></title>
        <style type="text/css">
          body { font-family: Arial, sans-serif; font-size: <xsl:value-of select="$FONTSIZE"/>; }
          table { border-collapse: collapse; margin-bottom: 8px; }
          th, td { border: 1px solid #999999; padding: 2px 4px; vertical-align: top; text-align: left; }
          th { background-color: #ddddff; }
          .small { font-size: smaller; color: #555555; }
        </style>
      </head>
      <body>
        <xsl:apply-templates select="/*"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/Results">
    <h2>
      <xsl:value-of select="@Type"/>
      <xsl:if test="@StudyOID"> - Study <xsl:value-of select="@StudyOID"/></xsl:if>
      <xsl:if test="@MetaDataVersionOID"> - MetaDataVersion <xsl:value-of select="@MetaDataVersionOID"/></xsl:if>
      (ODM <xsl:value-of select="$ODMVERSION"/>)
    </h2>
    <xsl:apply-templates select="* except ODMDefinitions" mode="def"/>
  </xsl:template>

  <!-- definitions, AdminData entries and attribute values: each element as a table -->
  <xsl:template match="*" mode="def">
    <table>
      <tr><th colspan="2">
        <xsl:if test="@OID"><a name="{@OID}"/></xsl:if>
        <xsl:value-of select="local-name()"/>
        <xsl:if test="@OID">: <xsl:value-of select="c:name(local-name(), @OID)"/></xsl:if>
      </th></tr>
      <xsl:for-each select="@*">
        <tr><td><xsl:value-of select="local-name()"/></td>
          <td><xsl:call-template name="attribute"/></td></tr>
      </xsl:for-each>
      <xsl:if test="normalize-space(string-join(text(), ''))">
        <tr><td><xsl:value-of select="if (@xml:lang) then concat('[', @xml:lang, ']') else 'Value'"/></td>
          <td><xsl:value-of select="if (c:kind(local-name())) then () else string-join(text(), '')"/>
            <xsl:if test="c:kind(local-name())">
              <xsl:call-template name="ref">
                <xsl:with-param name="kind" select="c:kind(local-name())"/>
                <xsl:with-param name="oid" select="normalize-space(.)"/>
              </xsl:call-template>
            </xsl:if>
          </td></tr>
      </xsl:if>
      <xsl:for-each select="*">
        <tr><td><xsl:value-of select="local-name()"/></td><td>
          <xsl:choose>
            <xsl:when test="not(* or @* except @xml:lang or c:kind(local-name()))">
              <xsl:value-of select="concat(if (@xml:lang) then concat('[', @xml:lang, '] ') else '', .)"/>
            </xsl:when>
            <xsl:otherwise><xsl:apply-templates select="." mode="def"/></xsl:otherwise>
          </xsl:choose>
        </td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template name="attribute">
    <xsl:choose>
      <xsl:when test="local-name() = 'OID' or not(c:kind(local-name()))">
        <xsl:value-of select="if (local-name() = 'DateTimeStamp') then c:dts(.) else string(.)"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="ref">
          <xsl:with-param name="kind" select="c:kind(local-name())"/>
          <xsl:with-param name="oid" select="string(.)"/>
        </xsl:call-template>
        <xsl:if test="c:name(c:kind(local-name()), .) != ."> (<xsl:value-of select="."/>)</xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the choices of a subset -->
  <xsl:template match="Selections" mode="def">
    <table>
      <tr><th colspan="2">Selection</th></tr>
      <xsl:for-each select="*">
        <tr><td><xsl:value-of select="substring-after(local-name(), 'Selection_')"/></td>
          <td><xsl:value-of select="if (@All = 'Yes') then 'all' else string-join(Selection/(@Name, @OID)[1], ', ')"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- audit records, signatures and annotations, one line each -->
  <xsl:template match="*[local-name()='AuditRecord']" mode="note">
    <xsl:param name="from" select="''"/>
    <div class="small">
      <xsl:value-of select="$from"/>
      <xsl:value-of select="c:dts(*[local-name()='DateTimeStamp'])"/>,
      <xsl:call-template name="ref">
        <xsl:with-param name="kind" select="'User'"/>
        <xsl:with-param name="oid" select="*[local-name()='UserRef']/@UserOID"/>
      </xsl:call-template> at
      <xsl:call-template name="ref">
        <xsl:with-param name="kind" select="'Location'"/>
        <xsl:with-param name="oid" select="*[local-name()='LocationRef']/@LocationOID"/>
      </xsl:call-template>
      <xsl:for-each select="*[local-name()=('ReasonForChange', 'SourceID')]">; <xsl:value-of select="local-name()"/>: <xsl:value-of select="."/></xsl:for-each>
    </div>
  </xsl:template>

  <xsl:template match="*[local-name()='Signature']" mode="note">
    <xsl:param name="from" select="''"/>
    <div class="small">
      <xsl:value-of select="$from"/>Signed
      <xsl:call-template name="ref">
        <xsl:with-param name="kind" select="'SignatureDef'"/>
        <xsl:with-param name="oid" select="*[local-name()='SignatureRef']/@SignatureOID"/>
      </xsl:call-template> by
      <xsl:call-template name="ref">
        <xsl:with-param name="kind" select="'User'"/>
        <xsl:with-param name="oid" select="*[local-name()='UserRef']/@UserOID"/>
      </xsl:call-template>,
      <xsl:value-of select="c:dts(*[local-name()='DateTimeStamp'])"/>
    </div>
  </xsl:template>

  <xsl:template match="*[local-name()='Annotation']" mode="note">
    <xsl:param name="from" select="''"/>
    <div class="small">
      <xsl:value-of select="$from"/>Annotation: <xsl:value-of select="normalize-space(string-join(.//text(), ' '))"/>
    </div>
  </xsl:template>

  <!-- the notes of an item: its own, those it names by ID, and those of the enclosing levels where the options ask for them -->
  <xsl:template name="notes">
    <xsl:param name="kind" as="xs:string"/>
    <xsl:param name="inherit" as="xs:string"/>
    <xsl:apply-templates select="*[local-name() = $kind], $defs[local-name() = $kind][@ID = current()/@AuditRecordID]" mode="note"/>
    <xsl:if test="$inherit = 'true'">
      <xsl:for-each select="../AdditionalInfo/*[ends-with(local-name(), $kind) or ends-with(local-name(), concat($kind, 's'))]">
        <xsl:apply-templates select="*[local-name() = $kind]" mode="note">
          <xsl:with-param name="from" select="concat('(', substring-before(local-name(), 'Data'), ') ')"/>
        </xsl:apply-templates>
      </xsl:for-each>
    </xsl:if>
  </xsl:template>

  <!-- subject, investigator and site of an ItemGroupData -->
  <xsl:template name="subject-cells">
    <td><xsl:value-of select="AdditionalInfo/SubjectKey"/></td>
    <xsl:if test="$SHOWINVESTIGATORINFO = 'true'">
      <xsl:call-template name="ref-cell">
        <xsl:with-param name="kind" select="'User'"/>
        <xsl:with-param name="oid" select="AdditionalInfo/InvestigatorOID"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:if test="$SHOWSITEINFO = 'true'">
      <xsl:call-template name="ref-cell">
        <xsl:with-param name="kind" select="'Location'"/>
        <xsl:with-param name="oid" select="AdditionalInfo/SiteOID"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template name="subject-headers">
    <th>Subject</th>
    <xsl:if test="$SHOWINVESTIGATORINFO = 'true'"><th>Investigator</th></xsl:if>
    <xsl:if test="$SHOWSITEINFO = 'true'"><th>Site</th></xsl:if>
  </xsl:template>

  <xsl:template name="ref-cell">
    <xsl:param name="kind"/>
    <xsl:param name="oid"/>
    <td><xsl:call-template name="ref">
      <xsl:with-param name="kind" select="$kind"/>
      <xsl:with-param name="oid" select="$oid"/>
    </xsl:call-template></td>
  </xsl:template>

  <!-- clinical data -->
  <xsl:template match="/Results[@Type = 'ClinicalData']" priority="1">
    <h2>Clinical Data - Study <xsl:value-of select="@StudyOID"/> (ODM <xsl:value-of select="$ODMVERSION"/>)</h2>
    <xsl:apply-templates select="Selections" mode="def"/>
    <xsl:variable name="groups" select="*[local-name()='ItemGroupData']"/>
    <xsl:choose>
      <xsl:when test="number($ITEMGROUPPRESENTATION) = 1">
        <xsl:for-each-group select="$groups" group-by="concat(AdditionalInfo/StudyEventOID, ' ', AdditionalInfo/FormOID, ' ', @ItemGroupOID)">
          <xsl:call-template name="group-title"/>
          <xsl:variable name="itemoids" select="distinct-values(($defs[local-name()='ItemGroupDef'][@OID = current()/@ItemGroupOID][1]/ItemRef/@ItemOID,
              current-group()/*[starts-with(local-name(), 'ItemData')]/@ItemOID))"/>
          <table class="CSV">
            <tr>
              <xsl:call-template name="subject-headers"/>
              <xsl:for-each select="$itemoids">
                <th><xsl:call-template name="ref">
                  <xsl:with-param name="kind" select="'ItemDef'"/>
                  <xsl:with-param name="oid" select="."/>
                </xsl:call-template></th>
              </xsl:for-each>
            </tr>
            <xsl:for-each select="current-group()">
              <xsl:variable name="group" select="."/>
              <tr>
                <xsl:call-template name="subject-cells"/>
                <xsl:for-each select="$itemoids">
                  <td><xsl:value-of select="$group/*[starts-with(local-name(), 'ItemData')][@ItemOID = current()]/c:value(.)"/></td>
                </xsl:for-each>
              </tr>
            </xsl:for-each>
          </table>
          <xsl:call-template name="group-notes">
            <xsl:with-param name="group" select="current-group()"/>
          </xsl:call-template>
        </xsl:for-each-group>
      </xsl:when>
      <xsl:when test="number($ITEMGROUPPRESENTATION) = 2">
        <table class="CSV">
          <tr><xsl:call-template name="subject-headers"/><th>StudyEvent</th><th>Form</th><th>ItemGroup</th><th>Item</th><th>Value</th></tr>
          <xsl:for-each select="$groups/*[starts-with(local-name(), 'ItemData')]">
            <tr>
              <xsl:for-each select=".."><xsl:call-template name="subject-cells"/></xsl:for-each>
              <xsl:call-template name="ref-cell">
                <xsl:with-param name="kind" select="'StudyEventDef'"/>
                <xsl:with-param name="oid" select="../AdditionalInfo/StudyEventOID"/>
              </xsl:call-template>
              <xsl:call-template name="ref-cell">
                <xsl:with-param name="kind" select="'FormDef'"/>
                <xsl:with-param name="oid" select="../AdditionalInfo/FormOID"/>
              </xsl:call-template>
              <xsl:call-template name="ref-cell">
                <xsl:with-param name="kind" select="'ItemGroupDef'"/>
                <xsl:with-param name="oid" select="../@ItemGroupOID"/>
              </xsl:call-template>
              <xsl:call-template name="ref-cell">
                <xsl:with-param name="kind" select="'ItemDef'"/>
                <xsl:with-param name="oid" select="@ItemOID"/>
              </xsl:call-template>
              <td><xsl:value-of select="c:value(.)"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:call-template name="group-notes">
          <xsl:with-param name="group" select="$groups"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:for-each select="$groups">
          <xsl:call-template name="group-title"/>
          <table>
            <tr><xsl:call-template name="subject-headers"/></tr>
            <tr><xsl:call-template name="subject-cells"/></tr>
          </table>
          <table>
            <tr><th>Item</th><th>Value</th><th>Audit trail</th><th>Signatures and annotations</th></tr>
            <xsl:for-each select="*[starts-with(local-name(), 'ItemData')]">
              <tr>
                <xsl:call-template name="ref-cell">
                  <xsl:with-param name="kind" select="'ItemDef'"/>
                  <xsl:with-param name="oid" select="@ItemOID"/>
                </xsl:call-template>
                <td><xsl:value-of select="c:value(.)"/></td>
                <td><xsl:call-template name="notes">
                  <xsl:with-param name="kind" select="'AuditRecord'"/>
                  <xsl:with-param name="inherit" select="$INHERITAUDITRECORDS"/>
                </xsl:call-template></td>
                <td><xsl:call-template name="notes">
                    <xsl:with-param name="kind" select="'Signature'"/>
                    <xsl:with-param name="inherit" select="$INHERITSIGNATURES"/>
                  </xsl:call-template>
                  <xsl:call-template name="notes">
                    <xsl:with-param name="kind" select="'Annotation'"/>
                    <xsl:with-param name="inherit" select="$INHERITANNOTATIONS"/>
                  </xsl:call-template></td>
              </tr>
            </xsl:for-each>
          </table>
          <xsl:call-template name="group-notes">
            <xsl:with-param name="group" select="."/>
          </xsl:call-template>
        </xsl:for-each>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="group-title">
    <h3>
      <xsl:if test="number($ITEMGROUPPRESENTATION) = 0">Subject <xsl:value-of select="AdditionalInfo/SubjectKey"/> - </xsl:if>
      <xsl:value-of select="c:name('StudyEventDef', AdditionalInfo/StudyEventOID)"/>
      <xsl:if test="AdditionalInfo/StudyEventRepeatKey"> [<xsl:value-of select="AdditionalInfo/StudyEventRepeatKey"/>]</xsl:if> -
      <xsl:value-of select="c:name('FormDef', AdditionalInfo/FormOID)"/> -
      <xsl:value-of select="c:name('ItemGroupDef', @ItemGroupOID)"/>
      <xsl:if test="@ItemGroupRepeatKey and number($ITEMGROUPPRESENTATION) = 0"> [<xsl:value-of select="@ItemGroupRepeatKey"/>]</xsl:if>
    </h3>
  </xsl:template>

  <!-- the audit records, signatures and annotations of the item group and of its items (below the tables of
       presentations 1 and 2): their own, and the audit records they name by ID -->
  <xsl:template name="group-notes">
    <xsl:param name="group"/>
    <xsl:for-each select="$group, $group[number($ITEMGROUPPRESENTATION) != 0]/*[starts-with(local-name(), 'ItemData')]">
      <xsl:apply-templates select="*[local-name()=('AuditRecord', 'Signature', 'Annotation')],
          $defs[local-name()='AuditRecord'][@ID = current()/@AuditRecordID]" mode="note">
        <xsl:with-param name="from" select="concat('Subject ', ancestor-or-self::*[local-name()='ItemGroupData']/AdditionalInfo/SubjectKey, ', ',
            if (@ItemOID) then c:name('ItemDef', @ItemOID) else 'ItemGroup', ': ')"/>
      </xsl:apply-templates>
    </xsl:for-each>
  </xsl:template>

  <!-- audit record subsets (AuditRecords.xml entries) -->
  <xsl:template match="/Results[@Type = 'AuditRecordsSubset']" priority="1">
    <h2>Audit Records (ODM <xsl:value-of select="$ODMVERSION"/>)</h2>
    <xsl:apply-templates select="Selections" mode="def"/>
    <table class="CSV">
      <tr><th>Subject</th><th>StudyEvent</th><th>Form</th><th>ItemGroup</th><th>Item</th><th>Value</th><th>Transaction</th>
        <th>User</th><th>Location</th><th>DateTimeStamp</th><th>ReasonForChange</th><th>SourceID</th><th>Level</th></tr>
      <xsl:for-each select="AuditRecord[$INHERITAUDITRECORDS = 'true' or not(@ElementLevel = 'INHERITED')]">
        <tr>
          <td><xsl:value-of select="@SubjectKey"/></td>
          <xsl:variable name="record" select="."/>
          <xsl:for-each select="('StudyEventOID', 'FormOID', 'ItemGroupOID', 'ItemOID')">
            <xsl:call-template name="ref-cell">
              <xsl:with-param name="kind" select="c:kind(.)"/>
              <xsl:with-param name="oid" select="string($record/@*[local-name() = current()])"/>
            </xsl:call-template>
          </xsl:for-each>
          <td><xsl:value-of select="@ItemValue"/></td>
          <td><xsl:value-of select="@TransactionType"/></td>
          <xsl:call-template name="ref-cell">
            <xsl:with-param name="kind" select="'User'"/>
            <xsl:with-param name="oid" select="UserOID"/>
          </xsl:call-template>
          <xsl:call-template name="ref-cell">
            <xsl:with-param name="kind" select="'Location'"/>
            <xsl:with-param name="oid" select="LocationOID"/>
          </xsl:call-template>
          <td><xsl:value-of select="c:dts(DateTimeStamp)"/></td>
          <td><xsl:value-of select="ReasonForChange"/></td>
          <td><xsl:value-of select="SourceID"/></td>
          <td><xsl:value-of select="@ElementLevel"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
