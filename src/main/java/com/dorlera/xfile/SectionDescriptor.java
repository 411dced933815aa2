package com.dorlera.xfile;

/**
 * Defines the name of a section and its associated notation for:
 * <li>count records</li>
 * <li>header fields</li>
 * </p>
 */
public class SectionDescriptor
  {
  private String countName;
  /**
   * Null means unknown, and readBody then peeks for a Fields record. Only the four-argument
   * constructor sets it.
   */
  private Boolean hasFields;
  private boolean fieldsImpliesCount = false;
  private String name;
  private boolean wildcard;

  /**
   * Use this constructor to define a wildcard section
   * descriptor. A wild card section matches all of the
   * sections in a file and is generally useful for a very
   * generic exchange file reader.
   * <p>
   *  This descriptor  assumes:<br/>
   * <ul>
   * <li> The section may or may not have a header record</li>
   * <li> The section may have any number of item records.</li>
   * <li> The default header field interpretation is used</li>
   * </ul>
   * </p>
   * @param name the name of the section
   */
  public SectionDescriptor( String name )
    {
    // When a Fields record is present, the line after it is read as the count under any key.
    this.name  = name;
    this.wildcard = true;
    this.fieldsImpliesCount  = true;
    }

  /**
   * Use this constructor to define a wildcard section
   * that has a count record.
   *
   * @param name the name of the section
   * @param countName the name of the count record
   */
  public SectionDescriptor( String name, String countName )
    {
    // hasFields stays null and fieldsImpliesCount false, so a count record is read only when
    // countName is non-null, and it must carry that key.
    this.name = name;
    this.wildcard = true;
    this.countName = countName;
    }

  public SectionDescriptor( String name,
                            boolean wildcard,
                            boolean hasFields,
                            String countName
                          )
    {
    if (name == null)
      {
      throw new IllegalArgumentException( "Null: name" );
      }
    this.name = name;
    this.wildcard = wildcard;
    this.hasFields = hasFields ? Boolean.TRUE : Boolean.FALSE;
    // An empty count name is stored as null, meaning the section has no count record.
    this.countName = ((countName == null) || (countName.length() == 0))
                     ? null
                     : countName;
    }

  public String getCountName()
    {
    return countName;
    }

  public Boolean getHasFields()
    {
    return hasFields;
    }

  public boolean fieldsImpliesCount()
    {
    return fieldsImpliesCount;
    }

  public String getName()
    {
    return name;
    }

  public boolean isWildcard()
    {
    return wildcard;
    }
  }
