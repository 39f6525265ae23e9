<?xml version="1.0" encoding="UTF-8"?>
<!--
  ODM 1.2 file -> tree-view file (temp.xml) read by XML2Jtree: every element is a tree node with
  the attributes name, label, xpath and type. Leaves carry the query that XPathMatcher_VTD runs.
  Elements are matched by local name, so ODM2CyneTix_1_3.xsl imports this sheet unchanged.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:c="urn:CyneTix" exclude-result-prefixes="xs c">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>

  <!-- "1": definitions are labelled "Name (OID)"; "0": by Name alone -->
  <xsl:param name="USEOIDANDNAME" select="'0'"/>

  <xsl:variable name="odm" select="/*[local-name()='ODM']"/>
  <xsl:key name="def" match="*[@OID]" use="concat(local-name(), ' ', @OID)"/>

  <!-- the label of something with a name and an OID -->
  <xsl:function name="c:label" as="xs:string">
    <xsl:param name="name" as="xs:string?"/>
    <xsl:param name="oid" as="xs:string"/>
    <xsl:sequence select="if (not(normalize-space($name))) then $oid
                          else if ($USEOIDANDNAME = '1') then concat($name, ' (', $oid, ')') else $name"/>
  </xsl:function>

  <!-- one step of a query: /*[name()='X'][@A='v'] -->
  <xsl:function name="c:step" as="xs:string">
    <xsl:param name="element" as="xs:string"/>
    <xsl:param name="attribute" as="xs:string"/>
    <xsl:param name="value" as="xs:string?"/>
    <xsl:sequence select="concat('/*[name()=''', $element, ''']',
                          if ($attribute = '') then '' else concat('[@', $attribute, '=''', $value, ''']'))"/>
  </xsl:function>

  <!-- a leaf for the definition or entry in the context -->
  <xsl:template name="leaf">
    <xsl:param name="parent" as="xs:string"/>
    <xsl:param name="name" as="xs:string?" select="@Name"/>
    <xsl:param name="type" as="xs:string" select="local-name()"/>
    <node name="{local-name()}" label="{c:label($name, @OID)}"
          xpath="{concat($parent, c:step(local-name(), 'OID', @OID))}" type="{$type}"/>
  </xsl:template>

  <xsl:template match="/">
    <node name="ODM" label="" xpath="/*[name()='ODM']" type="ODM">
      <xsl:apply-templates select="$odm/*[local-name()='Study']"/>
      <xsl:apply-templates select="$odm/*[local-name()='AdminData']"/>
      <xsl:if test="$odm/*[local-name()='ClinicalData']">
        <node name="ClinicalData" label="Clinical Data" xpath="" type="ClinicalData">
          <xsl:apply-templates select="$odm/*[local-name()='ClinicalData']"/>
        </node>
      </xsl:if>
    </node>
  </xsl:template>

  <xsl:template match="*[local-name()='Study']">
    <xsl:variable name="study" select="concat(c:step('ODM', '', ''), c:step('Study', 'OID', @OID))"/>
    <node name="Study" label="Study {c:label(*[local-name()='GlobalVariables']/*[local-name()='StudyName'], @OID)}"
          xpath="{$study}" type="Study">
      <xsl:for-each select="*[local-name()='MetaDataVersion']">
        <xsl:variable name="mdv" select="concat($study, c:step('MetaDataVersion', 'OID', @OID))"/>
        <node name="MetaDataVersion" label="MetaDataVersion {c:label(@Name, @OID)}" xpath="{$mdv}" type="MetaDataVersion">
          <xsl:for-each-group select="*[@OID]" group-by="local-name()">
            <node name="{current-grouping-key()}" label="{current-grouping-key()}s" xpath="" type="">
              <xsl:for-each select="current-group()">
                <xsl:call-template name="leaf"><xsl:with-param name="parent" select="$mdv"/></xsl:call-template>
              </xsl:for-each>
            </node>
          </xsl:for-each-group>
        </node>
      </xsl:for-each>
      <xsl:if test="*[local-name()='BasicDefinitions']/*[local-name()='MeasurementUnit']">
        <node name="BasicDefinitions" label="MeasurementUnits" xpath="" type="">
          <xsl:for-each select="*[local-name()='BasicDefinitions']/*[local-name()='MeasurementUnit']">
            <xsl:call-template name="leaf">
              <xsl:with-param name="parent" select="concat($study, c:step('BasicDefinitions', '', ''))"/>
              <xsl:with-param name="type" select="'MeasurementsUnits'"/>
            </xsl:call-template>
          </xsl:for-each>
        </node>
      </xsl:if>
    </node>
  </xsl:template>

  <xsl:template match="*[local-name()='AdminData']">
    <xsl:variable name="admin" select="concat(c:step('ODM', '', ''),
        if (@StudyOID) then c:step('AdminData', 'StudyOID', @StudyOID) else c:step('AdminData', '', ''))"/>
    <node name="AdminData" label="AdminData{@StudyOID/concat(' ', .)}" xpath="" type="">
      <xsl:for-each-group select="*[@OID]" group-by="local-name()">
        <node name="{current-grouping-key()}" label="{current-grouping-key()}s" xpath="" type="">
          <xsl:for-each select="current-group()">
            <xsl:call-template name="leaf">
              <xsl:with-param name="parent" select="$admin"/>
              <xsl:with-param name="name" select="string-join((*[local-name()='FullName'],
                  (*[local-name()='FirstName'], *[local-name()='LastName'])[not(../*[local-name()='FullName'])],
                  @Name, *[local-name()='Meaning']), ' ')"/>
            </xsl:call-template>
          </xsl:for-each>
        </node>
      </xsl:for-each-group>
    </node>
  </xsl:template>

  <!-- per ClinicalData: study event > form > item group leaves, each selecting that ItemGroupData of all subjects -->
  <xsl:template match="*[local-name()='ClinicalData']">
    <xsl:variable name="cd" select="concat(c:step('ODM', '', ''), c:step('ClinicalData', 'StudyOID', @StudyOID),
        '[@MetaDataVersionOID=''', @MetaDataVersionOID, ''']', c:step('SubjectData', '', ''))"/>
    <node name="ClinicalData" label="Clinical Data {c:label(key('def', concat('Study ', @StudyOID))/*[local-name()='GlobalVariables']/*[local-name()='StudyName'], @StudyOID)} / {c:label(key('def', concat('MetaDataVersion ', @MetaDataVersionOID))[1]/@Name, @MetaDataVersionOID)}"
          xpath="" type="">
      <xsl:for-each-group select="*/*[local-name()='StudyEventData']" group-by="@StudyEventOID">
        <xsl:variable name="se" select="concat($cd, c:step('StudyEventData', 'StudyEventOID', current-grouping-key()))"/>
        <node name="StudyEventData" label="{c:label(key('def', concat('StudyEventDef ', current-grouping-key()))[1]/@Name, current-grouping-key())}" xpath="" type="">
          <xsl:for-each-group select="current-group()/*[local-name()='FormData']" group-by="@FormOID">
            <xsl:variable name="form" select="concat($se, c:step('FormData', 'FormOID', current-grouping-key()))"/>
            <node name="FormData" label="{c:label(key('def', concat('FormDef ', current-grouping-key()))[1]/@Name, current-grouping-key())}" xpath="" type="">
              <xsl:for-each-group select="current-group()/*[local-name()='ItemGroupData']" group-by="@ItemGroupOID">
                <node name="ItemGroupData" label="{c:label(key('def', concat('ItemGroupDef ', current-grouping-key()))[1]/@Name, current-grouping-key())}"
                      xpath="{concat($form, c:step('ItemGroupData', 'ItemGroupOID', current-grouping-key()))}" type="ClinicalData"/>
              </xsl:for-each-group>
            </node>
          </xsl:for-each-group>
        </node>
      </xsl:for-each-group>
    </node>
  </xsl:template>
</xsl:stylesheet>
