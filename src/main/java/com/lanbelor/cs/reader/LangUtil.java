/*
 * Translates the display attributes of a code-object tree into a requested language.
 * switchLangInCOB picks the list of translations for an object through getLangList. For each key
 * mapping, it looks up the object's key value in that list and writes the entry's display or value
 * into the display attribute. It then walks the children through switchLangInChilds, passing its
 * own list down as the parent list. A caller-owned hashCheck map records objects that were
 * translated so a pass does not handle them twice. getLangList prefers a list named by the
 * object's langRef, then the parent list, then a static LANG_ list.
 */
package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBLangMapping;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.Language;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class LangUtil
{

    private final static Logger logger = Logger.getLogger(LangUtil.class.getName());

    private LangUtil()
    {
    }

    /**
     * Runs switchLangInCOB on each child with the same parent list, language and shared hashCheck
     * map, so the map must not be null.
     */
    public static void switchLangInChilds(IteratorCOB<CodeObject> childs, Language langList,
            String lang, HashMap<String, String> hashCheck) throws CodeSystemException
    {
        for (CodeObject c : childs)
        {
            switchLangInCOB(c, langList, lang, hashCheck);
        }
    }

    /**
     * Translates one object and then its subtree; the list passed in is only the parent's
     * fallback, and getLangList may replace it.
     */
    public static void switchLangInCOB(CodeObject cob, Language langList, String lang,
            HashMap<String, String> hashCheck) throws CodeSystemException
    {
        // Language objects are the translation lists themselves, so they and their subtrees are
        // never translated.
        if (cob instanceof Language)
        {
            return;
        }

        // langList is rebound here, so the list chosen for this object becomes the parent list for
        // its children at the recursive call below.
        langList = getLangList(cob, langList, lang);
        // The map key is the hash code as a decimal string, so hash 42 gives "42"; objects with
        // equal hash codes share one entry.
        if (langList != null && !hashCheck.containsKey("" + cob.hashCode()))
        {
            COBLangMapping[] keys = ((COB) cob).getLangKeyMappings();
            boolean set = false;
            for (int i = 0; i < keys.length; i++)
            {
                // The value of the mapping's key attribute is the code looked up in the language
                // list; for example, a key attribute holding "DE" looks up CI "DE".
                String key = cob.getAttrVal(keys[i].getKeyAttribute());
                CodeItem ci = langList.getCI(key);
                if (ci != null)
                {
                    // The translated text comes from the list entry's display, or from its value
                    // when there is no display.
                    String val = ((COB) ci).getDisplayOrValueAttr();
                    // Null or empty text leaves the old display attribute in place and only logs a
                    // warning.
                    if (val != null && val.length() > 0)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(lang + " => TRANSLATE - attr '" + keys[i].getKeyAttribute()
                                    + "' with value '" + key + "' of COB '"
                                    + cob.buildCfgHierarchyInfo() + "' to attr '"
                                    + keys[i].getDisplayAttribute()
                                    + "' with value '" + val + "' using langList :"
                                    + langList.buildCfgHierarchyInfo()
                                    + " -> old value was :"
                                    + ((COB) cob).getAttributes().get(keys[i].getDisplayAttribute()));
                        }
                        ((COB) cob).getAttributes().put(keys[i].getDisplayAttribute(), val);
                        // set records that at least one mapping of this object was translated.
                        set = true;
                    }
                    else
                    {
                        logger.warn(lang
                                + " => unable to TRANSLATE - attr '"
                                + keys[i].getKeyAttribute() + "' with value '" + key + "' of COB '"
                                + cob.buildCfgHierarchyInfo() + "' - value & display are null of key '"
                                + key
                                + "' in langList :" + langList.buildCfgHierarchyInfo());
                    }
                }
                else
                {
                    // A code missing from the list is common, so it is logged only at trace level.
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(lang + " => unable to TRANSLATE - attr '"
                                + keys[i].getKeyAttribute() + "' with value '" + key + "' of COB '"
                                + cob.buildCfgHierarchyInfo() + "' - key '" + key
                                + "' not found in langList :" + langList.buildCfgHierarchyInfo());
                    }
                }
            }
            // Only objects with at least one successful translation are recorded; an object with
            // no match is handled again if it is reached a second time.
            if (set)
            {
                hashCheck.put("" + cob.hashCode(), null);
            }
            // Children are walked even when nothing was set here, so a subtree can still be
            // translated by its own or the inherited list.
            switchLangInChilds(cob.iteratorChilds(), langList, lang, hashCheck);
        }
        else
        {
            // Reached when no list applies or the object was already done; the hashCheck test
            // keeps the log to the no-list case.
            if (logger.isDebugEnabled() && !hashCheck.containsKey("" + cob.hashCode()))
            {
                logger.debug(lang + " => unable to translate COB :" + cob.buildCfgHierarchyInfo()
                        + ", with display :" + cob.getDisplay() + ", because NO Language available");
            }
        }
    }

    /**
     * Resolves which Language list applies to c for lang, falling back to the given parent list; a
     * null result means there is nothing to translate with.
     */
    public static Language getLangList(CodeObject c, Language langList, String lang) throws CodeSystemException
    {

        if (c == null)
        {
            throw new IllegalArgumentException(
                    "Given CodeObject to get a LanguageList from is NULL!");
        }

        // With no language requested, the parent list is returned unchanged and nothing is looked
        // up.
        if (lang == null)
        {
            return langList;
        }
        CodeList lList = null;
        // A langRef attribute names a family of lists; the one used is langRef + "_" + lang, so
        // langRef "COUNTRY" with lang "DE" looks for CL "COUNTRY_DE".
        String langRef = c.getAttrVal(COBAttribute.langRef.name());
        if (langRef != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(lang + " => found configured langRef :" + langRef
                        + ", for COB :" + c.buildCfgHierarchyInfo());
            }
            CodeList langListRef = ((COB) c).getCS().getCL(langRef + "_" + lang);
            if (langListRef != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(lang + " => configured langRef language list '" + langRef + "_"
                            + lang
                            + "' found, use :" + langListRef.buildCfgHierarchyInfo() + ", for COB :"
                            + c.buildCfgHierarchyInfo());
                }
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(lang + " => configured langRef language list '" + langRef + "_"
                            + lang + "' not found"
                            + ", for COB :" + c.buildCfgHierarchyInfo());
                }
            }
            // If the referenced list is absent, lList stays null and the fallbacks below apply.
            lList = (Language) langListRef;
        }
        if (lList == null)
        {
            // With no parent list, for example at the root, the static list "LANG_" + lang is
            // used, such as "LANG_DE".
            if (langList == null)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(lang + " => use static list '" + "LANG_" + lang + "'"
                            + ", for COB :" + c.buildCfgHierarchyInfo());
                }
                lList = ((COB) c).getCS().getCL("LANG_" + lang);
            }
            else
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(
                            lang + " => use parent list '"
                                    + (langList == null ? null : langList.buildCfgHierarchyInfo())
                                    + "'" + ", for COB :" + c.buildCfgHierarchyInfo());
                }
                lList = langList;
            }
        }
        // Any non-null list that is not a Language is rejected; a null list passes through and is
        // returned as null.
        if (lList != null && !(lList instanceof Language))
        {
            throw new CodeSystemException("Langauge list must be of element type "
                    + Language.class.getSimpleName() + " and not :"
                    + lList.getElemName());
        }
        return (Language) lList;
    }

}
