<?xml version="1.0" encoding="UTF-8"?>
<!--
  ODM 1.3 file -> the study design as one XHTML page: per MetaDataVersion the protocol (study
  events and their forms), then each form as an eCRF with its item groups and items: question in
  the chosen LANGUAGE (else the text without a language, else the first), data type, code list
  choices and units. Elements are matched by local name, so View_CRF_1_2.xsl imports this sheet.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml" xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:c="urn:CyneTix" exclude-result-prefixes="xs c">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <!-- xml:lang code of the texts to show -->
  <xsl:param name="LANGUAGE" select="'en'"/>

  <xsl:key name="def" match="*[@OID]" use="concat(local-name(), ' ', @OID)"/>

  <!-- the definition of that kind and OID, preferably in the given MetaDataVersion -->
  <xsl:function name="c:def" as="element()?">
    <xsl:param name="mdv" as="element()"/>
    <xsl:param name="kind" as="xs:string"/>
    <xsl:param name="oid" as="xs:string?"/>
    <xsl:variable name="defs" select="key('def', concat($kind, ' ', $oid), root($mdv))"/>
    <xsl:sequence select="($defs[.. is $mdv], $defs)[1]"/>
  </xsl:function>

  <!-- the text of an element in LANGUAGE, else the one without language, else the first -->
  <xsl:function name="c:text" as="xs:string">
    <xsl:param name="e" as="element()?"/>
    <xsl:variable name="texts" select="$e/*[local-name()='TranslatedText']"/>
    <xsl:sequence select="string(($texts[lang($LANGUAGE)], $texts[not(@xml:lang)], $texts)[1])"/>
  </xsl:function>

  <xsl:template match="/">
    <html>
      <head>
        <title>Study design - <xsl:value-of select="//*[local-name()='StudyName'][1]"/></title>
        <style type="text/css">
          body { font-family: Arial, sans-serif; font-size: small; }
          table { border-collapse: collapse; margin-bottom: 8px; }
          th, td { border: 1px solid #999999; padding: 2px 4px; vertical-align: top; text-align: left; }
          th { background-color: #ddddff; }
        </style>
      </head>
      <body>
        <xsl:apply-templates select="/*[local-name()='ODM']/*[local-name()='Study']/*[local-name()='MetaDataVersion']"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*[local-name()='MetaDataVersion']">
    <xsl:variable name="mdv" select="."/>
    <h1>Study <xsl:value-of select="../*[local-name()='GlobalVariables']/*[local-name()='StudyName']"/> -
      MetaDataVersion <xsl:value-of select="(@Name, @OID)[1]"/></h1>
    <h2>Protocol</h2>
    <table>
      <tr><th>Study event</th><th>Forms</th></tr>
      <xsl:for-each select="*[local-name()='Protocol']/*[local-name()='StudyEventRef']">
        <xsl:variable name="event" select="c:def($mdv, 'StudyEventDef', @StudyEventOID)"/>
        <tr>
          <td><xsl:value-of select="($event/@Name, @StudyEventOID)[1]"/></td>
          <td>
            <xsl:for-each select="$event/*[local-name()='FormRef']">
              <div><a href="#{@FormOID}"><xsl:value-of select="(c:def($mdv, 'FormDef', @FormOID)/@Name, @FormOID)[1]"/></a></div>
            </xsl:for-each>
          </td>
        </tr>
      </xsl:for-each>
    </table>
    <xsl:for-each select="distinct-values((*[local-name()='StudyEventDef']/*[local-name()='FormRef']/@FormOID,
        *[local-name()='FormDef']/@OID))">
      <xsl:apply-templates select="c:def($mdv, 'FormDef', .)">
        <xsl:with-param name="mdv" select="$mdv"/>
      </xsl:apply-templates>
    </xsl:for-each>
  </xsl:template>

  <!-- a form as an eCRF -->
  <xsl:template match="*[local-name()='FormDef']">
    <xsl:param name="mdv"/>
    <h2><a name="{@OID}"/>eCRF: <xsl:value-of select="@Name"/></h2>
    <xsl:for-each select="*[local-name()='ItemGroupRef']">
      <xsl:variable name="group" select="c:def($mdv, 'ItemGroupDef', @ItemGroupOID)"/>
      <h3><xsl:value-of select="($group/@Name, @ItemGroupOID)[1]"/></h3>
      <table>
        <tr><th>Question</th><th>Data type</th><th>Choices</th><th>Unit</th></tr>
        <xsl:for-each select="$group/*[local-name()='ItemRef']">
          <xsl:variable name="item" select="c:def($mdv, 'ItemDef', @ItemOID)"/>
          <xsl:variable name="question" select="c:text($item/*[local-name()='Question'])"/>
          <tr>
            <td><xsl:value-of select="if ($question) then $question else ($item/@Name, @ItemOID)[1]"/>
              <xsl:if test="@Mandatory = 'Yes'"> *</xsl:if></td>
            <td><xsl:value-of select="$item/@DataType"/><xsl:if test="$item/@Length"> (<xsl:value-of select="$item/@Length"/>)</xsl:if></td>
            <td>
              <xsl:for-each select="c:def($mdv, 'CodeList', $item/*[local-name()='CodeListRef']/@CodeListOID)/*">
                <div><xsl:value-of select="@CodedValue"/>
                  <xsl:if test="*[local-name()='Decode']"> = <xsl:value-of select="c:text(*[local-name()='Decode'])"/></xsl:if></div>
              </xsl:for-each>
            </td>
            <td>
              <xsl:for-each select="$item/*[local-name()='MeasurementUnitRef']">
                <xsl:variable name="unit" select="key('def', concat('MeasurementUnit ', @MeasurementUnitOID), root($mdv))[1]"/>
                <div><xsl:value-of select="(c:text($unit/*[local-name()='Symbol'])[. != ''], $unit/@Name, @MeasurementUnitOID)[1]"/></div>
              </xsl:for-each>
            </td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
