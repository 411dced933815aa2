package com.dorlera.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The {@code VariableReferenceSubstitute} class provides unified substitution service based on
 * JavaCC approach not only for Configuration Variable Reference Item (formatter: ${identifier}) but also for Configuration
 * Item (formatter: property.name=property.value).
 *
 */
class VariableReferenceSubstitute {
    /**
     * One parser is rebound to each property value through ReInit, so values are parsed one at a
     * time.
     */
    private final VariableReferenceParser parser = new VariableReferenceParser(new StringReader(""));

    private Properties properties;

    /** Property to configuration items */
    private final Hashtable<String, List<ConfigurationItem>> property2ConfigurationItemsHashtable = new Hashtable<String, List<ConfigurationItem>>();

    /** Properties that have been resolved */
    private final Hashtable<String, String> resolvedHashtable = new Hashtable<String, String>();

    /** The circular references we have discovered */
    private final Collection<SortedSet<String>> circularReferencesArrayList = new ArrayList<SortedSet<String>>();

    /**
     * Leaves properties null, so process throws until setProperties supplies them.
     */
    VariableReferenceSubstitute() {
        super();
    }

    VariableReferenceSubstitute(Properties properties) {
        super();
        if (properties == null) {
            throw new IllegalArgumentException("Null: Properties.");
        }

        this.properties = properties;
    }

    /**
     * The tables from an earlier run are cleared so stale resolved values and circles do not carry
     * into the next process call.
     */
    void setProperties(Properties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Null: Properties.");
        }

        this.properties = properties;
        property2ConfigurationItemsHashtable.clear();
        resolvedHashtable.clear();
        circularReferencesArrayList.clear();
    }

    void process() throws ParseException {
        if (properties == null) {
            throw new IllegalArgumentException("Null: Properties, please set properties.");
        }

        // Order matters. Parsing builds the item lists, the next step sets the processed and
        // defined flags that selection reads, and resolution follows only selected items.
        initialize();
        processSystemAndEnvironmentReference();
        processUndefinedVariableReferenceAndSelectItems();

        // resolve references; throws if circular references remain
        resolvePropertyVariableReference();
    }

    /*
     * parse every property into a list of configuration items
     */
    private void initialize() throws ParseException {
        // Keys and values are cast to String, so a non-String entry throws ClassCastException.
        // Defaults of the Properties are not visited.
        for (Map.Entry<Object, Object> propertyNameAndValuePair : properties.entrySet()) {
            String propertyName = (String) propertyNameAndValuePair.getKey();
            String propertyValue = (String) propertyNameAndValuePair.getValue();

            // terminate the value with an end-of-line for the parser
            parser.ReInit(new StringReader(propertyValue + '\n'));

            // A property whose value yields no item list gets no entry and is left unchanged in
            // properties.
            List<ConfigurationItem> configurationItemList = parser.process();
            if (configurationItemList == null) {
                continue;
            }

            property2ConfigurationItemsHashtable.put(propertyName, configurationItemList);
        }
    }

    /*
     * flag local references as defined and resolve System and Environment variable references
     */
    private void processSystemAndEnvironmentReference() {
        for (Map.Entry<String, List<ConfigurationItem>> property2ConfigurationItemsPair : property2ConfigurationItemsHashtable.entrySet()) {
            String propertyName = property2ConfigurationItemsPair.getKey();
            List<ConfigurationItem> configurationItemsList = property2ConfigurationItemsPair.getValue();
            ListIterator<ConfigurationItem> itCi = configurationItemsList.listIterator();
            while (itCi.hasNext()) {
                ConfigurationItem ci = itCi.next();
                if (ci instanceof ConfigurationVariableReferenceItem) {
                    ConfigurationVariableReferenceItem cvri = (ConfigurationVariableReferenceItem) ci;

                    // A local reference is only marked defined here. It stays unprocessed and gets
                    // its value during resolution.
                    if (cvri.getNamespace().length() == 0 && properties.containsKey(cvri.getIdentifier())) {
                        cvri.setDefined(true);
                    } else if (cvri.getNamespace()
                                   .equalsIgnoreCase(VariableReferenceParserConstants.tokenImage[VariableReferenceParserConstants.SYSTEM_NAMESPACE].replace("\"",
                                                                                                                                 ""))) {
                        // The namespace is compared, ignoring case, against the token image with
                        // its quotes stripped, so sys: and SYS: both match.
                        resolveSystemOrEnvironmentVariableReference(cvri, true);
                    } else if (cvri.getNamespace()
                                   .equalsIgnoreCase(VariableReferenceParserConstants.tokenImage[VariableReferenceParserConstants.ENVIRONMENT_NAMESPACE].replace("\"",
                                                                                                                                   ""))) {
                        resolveSystemOrEnvironmentVariableReference(cvri, false);
                    } else {
                        // an unknown local property or a namespace other than system or environment
                        flagUndefinedVariableReferenceItem(cvri);
                    }
                } else if (ci.getLevel() == 0 && configurationItemsList.size() == 1) {
                    // a single plain item is already resolved
                    putIntoResolvedHashtable(propertyName, ci);
                }
            }
        }
    }

    private void resolveSystemOrEnvironmentVariableReference(ConfigurationVariableReferenceItem cvri, boolean isSystemNamespace) {
        if (cvri.getIdentifier() == null || cvri.getIdentifier().length() == 0) {
            throw new IllegalArgumentException("Null namespace value: " + cvri.getNamespace() + " for: " + cvri.getIdentifier() + '\n');
        }

        String systemOrEnvironmentVariable;

        if (isSystemNamespace) {
            // is System property
            systemOrEnvironmentVariable = System.getProperty(cvri.getIdentifier());
        } else {
            // is Environment variable
            systemOrEnvironmentVariable = System.getenv(cvri.getIdentifier());
        }

        // The value is stored even when the lookup returns null.
        cvri.setValue(systemOrEnvironmentVariable);
        // A found value is recorded under namespace plus identifier; for example, sys: and
        // user.home give sys:user.home.
        if (systemOrEnvironmentVariable == null) {
            flagUndefinedVariableReferenceItem(cvri);
        } else {
            // it is a defined System or Environment reference
            putIntoResolvedHashtable(cvri.getNamespace() + cvri.getIdentifier(), cvri);
        }
    }

    /**
     * Processed but not defined is the state that the selection pass treats as an undefined
     * reference.
     */
    private static void flagUndefinedVariableReferenceItem(ConfigurationVariableReferenceItem cvri) {
        cvri.setProcessed(true);
        cvri.setDefined(false);
    }

    /*
     * record the value of the item as resolved, flagging reference items as processed and defined
     */
    private void putIntoResolvedHashtable(String propertyName, ConfigurationItem ci) {
        if (ci instanceof ConfigurationVariableReferenceItem) {
            ((ConfigurationVariableReferenceItem) ci).setProcessed(true);
            ((ConfigurationVariableReferenceItem) ci).setDefined(true);
        }

        putIntoResolvedHashtable(propertyName, ci.getValue());
    }

    private void putIntoResolvedHashtable(String propertyName, String resolvedValue) {
        resolvedHashtable.put(propertyName, resolvedValue);
    }

    /*
     * forward process undefined variable reference
     * suppose it is a well constructed text content.
     * 	if successful, select all applicable configuration items, as well as flag the appropriate defined reference items
     * 	otherwise, throw exceptions of undefined
     */
    private void processUndefinedVariableReferenceAndSelectItems() {
        // Properties already resolved, such as those holding a single plain level-0 item, need no
        // selection.
        for (Map.Entry<String, List<ConfigurationItem>> property2ConfigurationItemsPair : property2ConfigurationItemsHashtable.entrySet()) {
            String propertyName = property2ConfigurationItemsPair.getKey();
            if (resolvedHashtable.containsKey(propertyName)) {
                continue;
            }

            // status variables
            boolean flagUndefined = false;
            boolean done = false;
            int nextSelectedLevel = 0;
            String undefinedStringValue = "";

            // the item examined before the current one
            ConfigurationItem previousCi = null;

            List<ConfigurationItem> configurationItemsList = property2ConfigurationItemsPair.getValue();
            ListIterator<ConfigurationItem> it = configurationItemsList.listIterator();
            while (it.hasNext()) {
                ConfigurationItem ci = it.next();

                // A non-reference item that steps back to a shallower level right after a selected
                // item is selected too.
                if (ci != null && previousCi != null && previousCi.isSelected() && !(ci instanceof ConfigurationVariableReferenceItem) &&
                    ci.getLevel() < previousCi.getLevel()) {
                    // the next one item is not variable and its level decreases, so just select it for sure
                    ci.setSelected(true);
                }

                // After a defined reference, the rest of its group is skipped except for the next
                // non-reference item at nextSelectedLevel. A level-0 item starts a new group and
                // clears the state.
                if (done) {
                    if (ci.getLevel() == nextSelectedLevel &&
                        !(ci instanceof ConfigurationVariableReferenceItem)) {
                        ci.setSelected(true);
                        nextSelectedLevel = 0;
                    }

                    if (ci.getLevel() == 0) {
                        // if next new hierarchy, all status should be reset
                        flagUndefined = false;
                        done = false;
                        nextSelectedLevel = 0;
                        undefinedStringValue = "";
                    }

                    // the previous item is not tracked while done
                    continue;
                } else {
                    // Reaching a new level-0 group while the previous group still holds only an
                    // undefined reference throws.
                    if (ci.getLevel() == 0) {
                        // no select is qualified in this round, just to reset flags
                        done = false;

                        // flagUndefined is true means previous hierarchy is undefined, so it should throw exception
                        if (flagUndefined) {
                            throw new UndefinedPropertyException(propertyName, undefinedStringValue);
                        }
                    } else if (previousCi != null && ci.getLevel() > previousCi.getLevel()) {
                        // Right after an undefined reference, a non-reference item exactly one
                        // level deeper is selected.
                        if (flagUndefined && !(ci instanceof ConfigurationVariableReferenceItem) &&
                            ci.getLevel() == previousCi.getLevel() + 1) {
                            ci.setSelected(true);
                        }

                        flagUndefined = false;
                    }

                    if (ci instanceof ConfigurationVariableReferenceItem) {
                        ConfigurationVariableReferenceItem cvri = (ConfigurationVariableReferenceItem) ci;
                        // Local references are defined but unprocessed, so they fall to the next
                        // branch.
                        if (cvri.isProcessed() && !cvri.isDefined()) {
                            undefinedStringValue = cvri.getIdentifier();
                            flagUndefined = true;
                        } else if (cvri.isDefined()) {
                            // A defined reference selects itself, the item just before it when
                            // that item sits one level shallower, and later the next non-reference
                            // item at its level minus one. For example, a reference at level 2
                            // sets nextSelectedLevel to 1.
                            cvri.setSelected(true);
                            done = true;
                            flagUndefined = false;

                            // may need to select previous items
                            if (previousCi != null && previousCi.getLevel() == cvri.getLevel() - 1) {
                                previousCi.setSelected(true);
                            }

                            // next one item's level which need to be selected if all are properly processed
                            nextSelectedLevel = cvri.getLevel() - 1;
                        }
                    }
                }

                // track the previous one's action
                previousCi = ci;
            }  // end of while () configurationItemsList
        }  // end of for () property2ConfigurationItemsHashtable
    }

    private void resolvePropertyVariableReference() {
        Set<String> checkedPropertyNames = new HashSet<String>();

        for (Map.Entry<String, List<ConfigurationItem>> property2ConfigurationItemsPair : property2ConfigurationItemsHashtable.entrySet()) {
            String propertyName = property2ConfigurationItemsPair.getKey();

            List<ConfigurationItem> configurationItemsList = property2ConfigurationItemsPair.getValue();
            ListIterator<ConfigurationItem> it = configurationItemsList.listIterator();
            SortedSet<String> sameGroupCircularReferenceTreeSet = null;

            // The set is reset for each property and seeded with that property's own name, so
            // a=${a} is caught as a circle on the first step.
            checkedPropertyNames.clear();
            checkedPropertyNames.add(propertyName);

            // A property already in a recorded circle starts no new group, so the same circle is
            // not recorded twice.
            if (!isAlreadyCircularReferenceProperty(propertyName)) {
                // only track a new group for properties not already known to be circular
                sameGroupCircularReferenceTreeSet = new TreeSet<String>();
            }

            String resolvedValue = "";
            while (it.hasNext()) {
                ConfigurationItem ci = it.next();
                String found = findPropertyNameValue(ci, checkedPropertyNames, sameGroupCircularReferenceTreeSet);
                if (found != null) {
                    resolvedValue = resolvedValue + found;
                } else {
                    // A null part means a circle was met, and this property joins the group being
                    // collected.
                    if (sameGroupCircularReferenceTreeSet != null) {
                        sameGroupCircularReferenceTreeSet.add(propertyName);
                    }
                }
            }

            // Once any circle is recorded, later properties are no longer written back. Hashtable
            // iteration order decides which properties were written before that point.
            if (circularReferencesArrayList.isEmpty()) {
                // when no circular reference is detected, track and change the value of property
                putIntoResolvedHashtable(propertyName, resolvedValue);
                // Overwrites the entry in the Properties object that the caller passed in.
                resetProperty(propertyName, resolvedValue);
            }

            if (sameGroupCircularReferenceTreeSet != null && !sameGroupCircularReferenceTreeSet.isEmpty()) {
                // The group is recorded only after the whole property has been walked.
                circularReferencesArrayList.add(sameGroupCircularReferenceTreeSet);
            }
        }

        // One exception reports every circle group found.
        if (!circularReferencesArrayList.isEmpty()) {
            throw new CircularReferenceException(circularReferencesArrayList);
        }
    }

    /*
     * recursively find value of referenced property itself
     */
    private String findPropertyNameValue(ConfigurationItem ci, Set<String> checkedPropertyNames,
                                         SortedSet<String> sameGroupCircularReference) {
        // An unselected item contributes the empty string.
        String found = "";
        String localName = null;

        if (ci instanceof ConfigurationVariableReferenceItem &&
            ci.isSelected()) {
            // check if has duplicated item
            ConfigurationVariableReferenceItem cvri = (ConfigurationVariableReferenceItem) ci;

            if (cvri.getNamespace().length() == 0) {
                // A name already on the current chain means the chain loops back to itself.
                if (checkedPropertyNames.contains(cvri.getIdentifier())) {
                    // it is a duplicate item, so return null -> found circular reference
                    return null;
                } else {
                    checkedPropertyNames.add(cvri.getIdentifier());
                    localName = cvri.getIdentifier();
                }
            }
        }

        // A selected item that already has a value ends the lookup here. This includes a resolved
        // system or environment reference.
        if (ci.getValue() != null &&
            ci.isSelected()) {
            // its value is found, so the local name leaves the chain being followed
            checkedPropertyNames.remove(localName);
            return (ci.getValue());
        }

        if (ci instanceof ConfigurationVariableReferenceItem &&
            ci.isSelected()) {
            ConfigurationVariableReferenceItem cvri = (ConfigurationVariableReferenceItem) ci;

            // Properties already resolved are reused instead of being walked again.
            if (resolvedHashtable.containsKey(cvri.getIdentifier())) {
                found = resolvedHashtable.get(cvri.getIdentifier());
            } else {
                if (isAlreadyCircularReferenceProperty(cvri.getIdentifier())) {
                    // found circular reference before, no sense to check again
                    return null;
                }

                // The referenced property's items are resolved recursively, and their parts are
                // joined in order.
                Collection<ConfigurationItem> configurationItems = property2ConfigurationItemsHashtable.get(cvri.getIdentifier());
                for (ConfigurationItem ciRecursive : configurationItems) {
                    String found4thisItem = findPropertyNameValue(ciRecursive, checkedPropertyNames, sameGroupCircularReference);
                    if (found4thisItem != null) {
                        found = found + found4thisItem;
                    } else {
                        // Each level that sees the null adds its own identifier, so the group ends
                        // up holding the names along the loop.
                        if (sameGroupCircularReference != null) {
                            sameGroupCircularReference.add(cvri.getIdentifier());
                        }

                        return null;
                    }
                }

                // Caching the value on the item lets later visits stop at the value check above.
                cvri.setValue(found);
            }
        }

        // Only the current chain stays in the set, so a=${b}${b} is not mistaken for a circle when
        // b is met the second time.
        checkedPropertyNames.remove(localName);
        return found;
    }

    private void resetProperty(String propertyName, String resolvedValue) {
        properties.put(propertyName, resolvedValue);
    }

    private boolean isAlreadyCircularReferenceProperty(String propertyName) {
        boolean isCircularReference = false;

        Iterator<SortedSet<String>> iterator = circularReferencesArrayList.iterator();
        while (iterator.hasNext()) {
            SortedSet<String> chain = iterator.next();
            if (chain.contains(propertyName)) {
                isCircularReference = true;
                break;
            }
        }

        return isCircularReference;
    }
}
