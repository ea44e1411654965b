/*
 * Builds and applies a tree of material profiles. Each MaterialProfile holds plain required props,
 * List props that offer a choice among child profiles, nested group profiles, and implied prop
 * values. The static default profile roots a built-in tree under a single Surface Type list.
 * buildBestPathForMat walks that tree against a Material's used keys, scores each list choice with
 * ProfMatMatch counts, and records the winning choices and every group in a ProfilePath.
 * ProfilePath.initMat later walks the same tree along a stored path, writes implied values,
 * defaults and selected list names into the Material, and collects each key it visits. Profiles
 * and props are shared by reference across the built-in tree, and profile and prop equality
 * compares names alone, which drives the duplicate checks in groups and lists.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Represents several default material profiles.
 */
public class MaterialProfile implements Cloneable {
   public interface GroupsChangedListener {
      public void groupsChanged(Collection sGroups);
   }
   
   /**
    * Names one material value by key (d_propName) with a display text (d_propDesc). equals
    * compares the key only, so two Props with the same name and different descriptions count as
    * the same prop, matching how addRequiredMatProp keys props by name.
    */
   public static class Prop {
      public String d_propName;
      public String d_propDesc;
      
      public Prop(String sName, String sDesc) {
         d_propName = sName;
         d_propDesc = sDesc;
      }
      
      public boolean equals(Object o) {
         if (!(o instanceof Prop))
            return false;
         return d_propName.equals(((Prop)o).d_propName);
      }
      
      public String getName() {
         return d_propName;
      }
      
      public String getDesc() {
         return d_propDesc;
      }
      
      /**
       * Copies both strings into a fresh Prop; List overrides this, so cloning a List keeps its
       * runtime type and its profiles.
       */
      public Object clone() {
         return new Prop(d_propName, d_propDesc);
      }
   }
   
   /**
    * A prop whose value picks one of several child profiles. Being a Prop lets it sit among a
    * profile's required props, where addRequiredMatProp routes it into the lists map by its
    * runtime type. Profiles keep insertion order, and that order decides ties in
    * buildBestPathForMat and which profile is tried when the material value is unset.
    */
   public static class List extends Prop implements Cloneable {
      private Vector<MaterialProfile> d_list = new Vector<>();
      
      public List(String sName) {
         // With one argument the name doubles as the description.
         this(sName, sName);
      }
      
      public List(String sName, String sDesc) {
         super(sName, sDesc);
      }
      
      public void addMaterialProfile(MaterialProfile propGroup) {
         // No duplicate check: the same or an equally named profile can be added twice, and
         // lookups by name then return the first.
         d_list.add(propGroup);
      }
      
      public MaterialProfile getProfile(int nIndex) {
         // Negative or too-large indexes give null instead of throwing.
         if (nIndex < 0 || nIndex >= d_list.size())
            return null;
         return d_list.get(nIndex);
      }
      
      public int getProfileCount() {
         return d_list.size();
      }
      
      public MaterialProfile getProfile(String sProfileName) {
         // Linear scan returning the first profile with exactly this name; a null name matches
         // nothing, since equals(null) is false, and gives null.
         for (MaterialProfile profile : d_list) {
            if (profile.getName().equals(sProfileName))
               return profile;
         }
         return null;
      }
      
      public boolean containsProfileNamed(String sProfileName) {
         if (getProfile(sProfileName) != null)
            return true;
         return false;
      }
      
      public Object clone() {
         List listNew = new List(d_propName, d_propDesc);
         // Vector.clone copies the container only, so both lists share the same MaterialProfile
         // objects, but later additions to one list do not appear in the other.
         listNew.d_list = (Vector)d_list.clone();
         return listNew;
      }
   }
   
   /**
    * Running tally used to rank candidate profiles. d_maxNumPropsUsedInMaterial counts material
    * keys the path accounts for, and d_numPropsInMaxPath counts props the path could hold. One
    * instance is passed down through a profile and its groups so they accumulate into it, while
    * each list candidate gets a fresh one that is merged only if it wins.
    */
   public static class ProfMatMatch {
      public int d_maxNumPropsUsedInMaterial = 0;
      public int d_numPropsInMaxPath = 0;
      
      /**
       * Adds the values of another match index to this one.
       * @param idx
       */
      public void addMatchIndex(ProfMatMatch idx) {
         d_maxNumPropsUsedInMaterial += idx.d_maxNumPropsUsedInMaterial;
         d_numPropsInMaxPath += idx.d_numPropsInMaxPath;
      }
      
      /**
       * Returns a percentage to indicate how well the material matches the profile.
       * @return Number between 0 and 1.
       */
      public double getIndex() {
         // Example: 3 used of 4 in the path gives 0.75; 5 used of 4 is capped at 1.0. With both
         // counts zero this first check already returns 1.0, so an empty profile such as Inert
         // reads as a full match.
         if (d_maxNumPropsUsedInMaterial >= d_numPropsInMaxPath)
            return 1.0;
         if (d_numPropsInMaxPath == 0)
            return 0.0; //avoids divide by 0
         if (d_maxNumPropsUsedInMaterial == 0)
            return 0.0;
         
         return (double)d_maxNumPropsUsedInMaterial / (double)d_numPropsInMaxPath;
      }
   }
   
   /**
    * Defines a path through a tree of material profiles and lists.
    */
   public static class ProfilePath implements Serializable {
      /**
       * Kept fixed so that stored paths still deserialize after compatible class changes; both
       * Hashtable fields are serialized along with the name.
       */
      static final long serialVersionUID = 3391078738835676198L;
      
      private String d_profileName;
      /**
       * Keyed by List name, so each list holds at most one chosen path and a later addPath for the
       * same name replaces the earlier one.
       */
      private Map<String, ProfilePath> d_listPaths = new Hashtable<>();
      /**
       * Keyed by group profile name, so two groups sharing a name within one profile would share
       * one entry.
       */
      private Map<String, ProfilePath> d_groupPaths = new Hashtable<>();
      
      public ProfilePath(String sProfileName) {
         d_profileName = sProfileName;
      }
      
      public void addPath(String sListName, ProfilePath path) {
         d_listPaths.put(sListName, path);
      }
      
      public void addGroupPath(String sGroupName, 
         ProfilePath pathGroup) 
      {
         d_groupPaths.put(sGroupName, pathGroup);
      }
      
      public String getProfileName() {
         return d_profileName;
      }
      
      /**
       * Returns the field itself, so changes made through the returned map change this path.
       */
      public Map<String, ProfilePath> getListPaths() {
         return d_listPaths;
      }
      
      public Map<String, ProfilePath> getGroupPaths() {
         return d_groupPaths;
      }
      
      public String toString() {
         return toString("");
      }
      
      /**
       * Renders the path as text, indented two more spaces per level, with entries in Hashtable
       * iteration order, which is unspecified. Example: a root whose Surface Type list chose Inert
       * gives "::Default Material Profile::" then "List: Surface Type->::Inert::". Group lines
       * print the child's profile name, not the map key.
       */
      public String toString(String sPre) {
         String sRet = "::" + d_profileName + "::\n";
         
         for (Iterator<String> iKeys = d_listPaths.keySet().iterator();
            iKeys.hasNext(); )
         {
            String sListName = iKeys.next();
            ProfilePath path = d_listPaths.get(sListName);
            sRet += sPre + "List: " + sListName + "->" + 
               path.toString(sPre + "  ") + "\n";
         }
         
         for (Iterator<String> iKeys = d_groupPaths.keySet().iterator();
            iKeys.hasNext(); )
         {
            String sKey = iKeys.next();
            ProfilePath path = d_groupPaths.get(sKey);
            sRet += sPre + "Group: " + path.toString(sPre + "  ") + "\n";
         }
         
         return sRet;
      }
      
      /**
       * Conforms the material to the profile path, resetting 
       * only those values necessary.
       * @param mat
       */
      public void initMat(Material mat, Set<String> setChangedProps) {
         // Starts from the static default profile, so this path's root name must equal
         // DEF_PROFILE_NAME; otherwise conformMatRecursive prints a message and writes nothing,
         // yet the path is still stored on the material afterwards.
         conformMatRecursive(mat, getDefaultProfile(), setChangedProps);
         mat.setProfilePath(this);
      }
      
      /**
       * Walks this path node and its profile in step: implied values first, then defaults for
       * plain props, then groups, then lists. A key written by a later step therefore overwrites
       * an earlier one. Mismatches between path and profile are printed to standard output and
       * skipped rather than thrown.
       */
      private void conformMatRecursive(Material mat, MaterialProfile profile, 
         Set<String> setChangedProps) 
      {
         // The name check ties this node to the profile passed in; on a mismatch the whole subtree
         // below it is left alone.
         if (!getProfileName().equals(profile.getName())) {
            System.out.println("Invalid profile name for Material " +
               mat.getName());
            return;
         }
         
         //go through all implied props
         Iterator<String> iKeys = profile.getImpliedProps().keySet().iterator();
         // Keys and values are paired by advancing both iterators together, which relies on both
         // views of the same Hashtable iterating in the same order.
         Iterator<Object> iValues = profile.getImpliedProps().values().iterator();
         for (; iValues.hasNext(); ) {
            String sKey = iKeys.next();
            setMatValue(mat, sKey, iValues.next(), setChangedProps);
         }
         
         //go through all props that aren't a list or a group
         Iterator<Prop> iterProfile = profile.getOnlyProps().values().iterator();
         for (; iterProfile.hasNext();) {
            Prop prop = iterProfile.next();
            
            //get the default value
            Object objDefault = Material.getDefaultValue(prop.getName());
            setMatValue(mat, prop.getName(), objDefault, setChangedProps);
         }

         //go through groups next
         for (MaterialProfile groupProfile : profile.getGroups()) {
            // Groups with no entry in this path are skipped, so their props keep whatever the
            // material already holds.
            ProfilePath pathGroup = d_groupPaths.get(groupProfile.getName());
            if (pathGroup == null)
               continue;
            pathGroup.conformMatRecursive(mat, groupProfile, setChangedProps);
         }
         
         //go through list
         Set setMatValueNames = new java.util.HashSet<>(java.util.Arrays.asList(Material.getValueNames()));
         // List names and paths are paired the same way, by stepping key and value iterators
         // together over one Hashtable.
         Iterator<String> iterListProfileNames = d_listPaths.keySet().iterator();
         for (Iterator<ProfilePath> iterListProfilePaths = d_listPaths.values().iterator();
            iterListProfilePaths.hasNext(); )
         {
            ProfilePath pathSubList = iterListProfilePaths.next();
            String sSubListName = iterListProfileNames.next();
            
            // The list is looked up by the path's key among this profile's own lists, so a path
            // entry with no matching list is printed and skipped.
            List profileSubList = profile.getOnlyLists().get(sSubListName);
            if (profileSubList == null) {
               System.out.println("Invalid profile list for Material " + 
                  mat.getName());
               continue;
            }
            
            //set the value for the path's selected profile if appropriate
            if (setMatValueNames.contains(sSubListName)) {
               // Example: a PROFILE list path pointing at ATMOSPHERIC writes the string
               // "ATMOSPHERIC" under PROFILE, provided PROFILE is a Material value name.
               setMatValue(mat, sSubListName, 
                  pathSubList.getProfileName(), setChangedProps);
            }
            
            // The path stores only a name, so the first profile in the list with that name is the
            // one conformed.
            MaterialProfile profileSubPath = profileSubList.getProfile(
               pathSubList.getProfileName());
            if (profileSubPath == null) {
               System.out.println("Invalid profile for list for " +
                  "Material " + mat.getName());
               continue;
            }
            
            pathSubList.conformMatRecursive(mat, profileSubPath, setChangedProps);
         }
      }
      
      /**
       * Writes only when Material.isValueSetByDefault allows the key, but records the key in
       * setChangedProps either way, so the caller's set holds every key visited, written or not.
       */
      private void setMatValue(Material mat, String sKey, Object objValue,
         Set<String> setChangedProps) 
      {
         if (Material.isValueSetByDefault(sKey))
            mat.setValue(sKey, objValue);
         setChangedProps.add(sKey);
      }
   }
   
   private String d_name;
   private String d_desc;
   
   /**
    * Ordered list of every required prop, plain or List; the index-based getters, removal and
    * clone all work from this order.
    */
   private Vector<Prop> d_allProfileProps = new Vector<>();
   /**
    * The same props keyed by name, for lookups and duplicate checks; additions and both removals
    * keep it in step with the vector, so a name is present here exactly when it is there.
    */
   private Hashtable<String, Prop> d_allProfilePropsFast = new Hashtable<>();
   /**
    * The required props that are List instances; buildBestPathForMat and conformMatRecursive treat
    * these as choice points.
    */
   private Hashtable<String, List> d_profileLists = new Hashtable<>();
   /**
    * The required props that are not Lists; together with d_profileLists it splits
    * d_allProfilePropsFast in two.
    */
   private Hashtable<String, Prop> d_profileProps = new Hashtable<>();
   
   /**
    * Nested profiles whose props all apply alongside this one's, unlike List entries, where one is
    * chosen; a group with an already present name is refused.
    */
   private Vector<MaterialProfile> d_profileGroups = new Vector<>();
   /**
    * Values a material already holding them scores higher for, such as PHASE "SOLID";
    * getNumMatchingImpliedProps scores them and initMat writes them.
    */
   private Hashtable<String, Object> d_impliedProps = new Hashtable<>();
   
   public MaterialProfile(String sName) {
      this(sName, sName);
   }
   
   public MaterialProfile(String sName, String sDesc) {
      d_name = sName;
      d_desc = sDesc;
   }
   
   public String getName() {
      return d_name;
   }
   
   public String getDesc() {
      return d_desc;
   }
   
   public void addImpliedProp(String sPropName, Object objValue) {
      // A later call for the same name replaces the value; Hashtable rejects null names and values
      // with a NullPointerException.
      if (d_impliedProps.get(sPropName) != null)
         d_impliedProps.remove(sPropName);
      d_impliedProps.put(sPropName, objValue);
   }
   
   public Map<String, Object> getImpliedProps() {
      return d_impliedProps;
   }
   
   public void addRequiredMatProp(Prop prop) {
      // The first prop with a given name wins, and later ones, even with a new description, are
      // ignored. Example: the liquid's Boundary Conditions copies the burn-away Thermally Thick
      // props, which lack TMPIGN, so the TMPIGN Prop labelled Boiling Temperature is still added.
      if (d_allProfilePropsFast.get(prop.getName()) != null)
         return;
      d_allProfileProps.add(prop);
      d_allProfilePropsFast.put(prop.getName(), prop);
      
      // The runtime type picks the bucket, so a List added here becomes a choice point when
      // scoring and conforming.
      if (prop instanceof List)
         d_profileLists.put(prop.getName(), (List)prop);
      else
         d_profileProps.put(prop.getName(), prop);
   }
   
   /**
    * Adds all the props and implied props from the other MaterialProfile
    * to this one.
    * @param group
    */
   public void addProfileProps(MaterialProfile group) {
      // Copies in order: required props via addRequiredMatProp, keeping props this profile already
      // has; groups via addProfileGroup, the same objects and refused by name when present;
      // implied props via addImpliedProp, where the other profile's value replaces this one's.
      // Example: Charring Thermoplastic copies Liquid Thermoplastic's PHASE LIQUID and then
      // overwrites it with CHAR.
      for (int i = 0; i < group.getRequiredPropCount(); ++i)
         addRequiredMatProp(group.getRequiredPropAt(i));
      
      for (int i = 0; i < group.getProfileGroupCount(); ++i)
         addProfileGroup(group.getProfileGroupAt(i));

      for (String sProp : group.d_impliedProps.keySet())
         addImpliedProp(sProp, group.d_impliedProps.get(sProp));
   }
   
   public void removeProfilePropAt(int nIndex) {
      // Removes the name from all four collections so the vector and maps stay consistent;
      // out-of-range indexes are ignored.
      if (nIndex < 0 || nIndex >= d_allProfileProps.size())
         return;
      String sPropName = d_allProfileProps.get(nIndex).getName();
      d_allProfileProps.remove(nIndex);
      d_allProfilePropsFast.remove(sPropName);
      d_profileLists.remove(sPropName);
      d_profileProps.remove(sPropName);
   }
   
   public void removeProfilePropNamed(String sPropName) {
      // The index lookup doubles as the existence check; absent names leave everything untouched.
      int nIndex = indexOfPropName(sPropName);
      if (nIndex >= 0) {
         d_allProfileProps.remove(nIndex);
         d_allProfilePropsFast.remove(sPropName);
         d_profileLists.remove(sPropName);
         d_profileProps.remove(sPropName);
      }
   }
   
   /**
    * Returns the index of a prop, given its name, or -1 if not in the list.
    * @param sPropName
    * @return Index of prop, or -1 if not found.
    */
   public int indexOfPropName(String sPropName) {
      // The map answers absent names without scanning; the scan then finds the position, which the
      // map does not hold.
      if (d_allProfilePropsFast.get(sPropName) == null)
         return -1;
      
      //if it's in the list and hasn't been validated, make sure it really is in the list
      for (int i = 0; i < d_allProfileProps.size(); ++i) {
         if (d_allProfileProps.get(i).getName().equals(sPropName))
            return i;
      }
      return -1;
   }
   
   public boolean containsPropNamed(String sPropName) {
      if (d_allProfilePropsFast.get(sPropName) != null)
         return true;
      return false;
   }
   
   public Prop getRequiredPropNamed(String sName) {
      // Null when no prop has this name.
      return (Prop)d_allProfilePropsFast.get(sName);
   }
   
   public Prop getRequiredPropAt(int nIndex) {
      if (nIndex < 0 || nIndex >= d_allProfileProps.size())
         return null;
      return (Prop)d_allProfileProps.get(nIndex);
   }
   
   public int getRequiredPropCount() {
      return d_allProfileProps.size();
   }
   
   /**
    * Returns the profile's own map, so later additions and removals show through it.
    */
   public Map<String, List> getOnlyLists() {
      return d_profileLists;
   }
   
   public Map<String, Prop> getOnlyProps() {
      return d_profileProps;
   }
   
   public void addProfileGroup(MaterialProfile group) {
      // contains uses MaterialProfile.equals, which compares names, so a different profile object
      // whose name is already present is refused.
      if (!d_profileGroups.contains(group))
         d_profileGroups.add(group);
   }
   
   public void removeProfileGroupAt(int nIndex) {
      if (nIndex < 0 || nIndex >= d_profileGroups.size())
         return;
      d_profileGroups.remove(nIndex);
   }
   
   public MaterialProfile getProfileGroupAt(int nIndex) {
      if (nIndex < 0 || nIndex >= d_profileGroups.size())
         return null;
      return (MaterialProfile)d_profileGroups.get(nIndex);
   }
   
   /**
    * Hands out the internal Vector itself; conformMatRecursive iterates it directly.
    */
   public java.util.List<MaterialProfile> getGroups() {
      return d_profileGroups;
   }
   
   public int getProfileGroupCount() {
      return d_profileGroups.size();
   }
   
   public ProfilePath buildBestPathForMat(Material mat) {
      // Starts from zero counts; the resulting counts stay inside this call and only the path is
      // returned.
      return buildBestPathForMat(mat, new ProfMatMatch());
   }
   
   /**
    * Builds the best path for the material from this group.
    * @param mat
    * @return A description of the path.
    */
   public ProfilePath buildBestPathForMat(Material mat, ProfMatMatch idxMatch) {
      // Adds this profile's score into idxMatch rather than returning it. The used count rises for
      // material keys matched by plain props, by List props holding a known profile name, and by
      // matching implied props. The path count rises by the number of implied and plain props,
      // plus one per list named like a Material value. Example: Burner Fire, with used keys HRRPUA
      // and TAU_Q and PHASE "SOLID", gets used 2+1=3 and path 1+7, plus 3 from Particles, 11 in
      // all.
      ProfilePath profpathRet = new ProfilePath(d_name);
      
      //go through props used in this group
      String arsValueUsedKeys[] = mat.getUsedKeys();
      for (int nKey = 0; nKey < arsValueUsedKeys.length; ++nKey) {
         // Each used key counts at most once here: first as a plain prop, otherwise as a list
         // whose value names one of its profiles.
         Prop prop = (Prop)d_profileProps.get(arsValueUsedKeys[nKey]);
         if (prop != null)
            ++idxMatch.d_maxNumPropsUsedInMaterial;
         else {
            List list = d_profileLists.get(arsValueUsedKeys[nKey]);
            if (list != null) {
               //if the value is a list type
               Object objValue = mat.getValue(arsValueUsedKeys[nKey]);
               // Only String values can name a profile; a list key holding any other type adds
               // nothing.
               if (objValue instanceof String) {
                  if (list.containsProfileNamed((String)objValue))
                     ++idxMatch.d_maxNumPropsUsedInMaterial;
               }
            }
         }
      }
      
      //go through implied props
      idxMatch.d_maxNumPropsUsedInMaterial += getNumMatchingImpliedProps(mat);

      //go through implied props and props in this group
      idxMatch.d_numPropsInMaxPath += d_impliedProps.size();
      idxMatch.d_numPropsInMaxPath += d_profileProps.size();
      
      //go through groups that are a part of this profile
      for (int i = 0; i < d_profileGroups.size(); ++i) {
         MaterialProfile group = (MaterialProfile)d_profileGroups.get(i);
         // Groups share idxMatch, so their counts add straight into this profile's score, and
         // every group gets a path entry whatever it scored.
         ProfilePath profpathSubGroup = group.buildBestPathForMat(mat, idxMatch);
         
         //add this group to this node
         profpathRet.addGroupPath(group.getName(), profpathSubGroup);
      }
      
      //go through all lists and see what the best for each is
      Set valueNames = new java.util.HashSet<>(java.util.Arrays.asList(Material.getValueNames()));
      Iterator<List> iterListIter = d_profileLists.values().iterator();
      for (; iterListIter.hasNext();) {
         List listSubList = iterListIter.next();

         //if the list is one of the special ones,
         //then add one more
         Object objListoObjValue = null;
         boolean bSpecialList = false;
         boolean bValueNotSet = false;
         // A list named like a Material value is driven by the material: only the profile named by
         // its value may win. A null value falls back to trying just the first profile. Lists not
         // named like values try every profile.
         if (valueNames.contains(listSubList.getName())) {
            idxMatch.d_numPropsInMaxPath += 1;
            objListoObjValue = mat.getValue(listSubList.getName());
            bSpecialList = true;
            
            //if the value in the material is not set,
            //then only the first profile of the list is used
            if (objListoObjValue == null) {
               bSpecialList = false;
               bValueNotSet = true;
            }
         }
         
         //go through the list and see which has the best connection
         MaterialProfile matchingProfile = null;
         ProfilePath profpathBest = null;
         // Tie-break data for the current best candidate; idxBestMatch null means none has been
         // chosen yet.
         int nBestNumImpliedPropsMatched = 0;
         ProfMatMatch idxBestMatch = null;
         for (int i = 0; i < listSubList.getProfileCount(); ++i) {
            matchingProfile = listSubList.getProfile(i);
            
            // For value-driven lists, a different name or a non-String value skips the candidate.
            // If none match, profpathBest stays null and the list is left out of the path,
            // although its +1 remains in the path count.
            if (!bSpecialList || 
               (bSpecialList && matchingProfile.getName().equals( 
                  objListoObjValue)))
            {
               //calculate the implied props matched
               int nNumImpliedPropsMatched = 
                  matchingProfile.getNumMatchingImpliedProps(mat);
               
               //calculate the index
               ProfMatMatch index = new ProfMatMatch();
               ProfilePath profpathCandidateTemp =
                  matchingProfile.buildBestPathForMat(mat, index);
               
               //if this profile has an index that is less than the one
               //we've already recorded, then skip it
               if (idxBestMatch != null && 
                  index.d_maxNumPropsUsedInMaterial <= idxBestMatch.d_maxNumPropsUsedInMaterial)
               {
                  //they are equal, so do a tiebreaker
                  if (index.d_maxNumPropsUsedInMaterial == idxBestMatch.d_maxNumPropsUsedInMaterial) {
                     //check the percentages
                     double ddIndexMaxValue = index.getIndex();
                     double ddBestMatchValue = idxBestMatch.getIndex();
                     
                     if (ddIndexMaxValue > ddBestMatchValue) {
                        profpathBest = profpathCandidateTemp;
                        idxBestMatch = index;
                        nBestNumImpliedPropsMatched = nNumImpliedPropsMatched;
                     }
                     else if (ddIndexMaxValue == ddBestMatchValue) {
                        //if there are more implied props matching here than normal
                        //then use it
                        if (nNumImpliedPropsMatched > nBestNumImpliedPropsMatched) {
                           profpathBest = profpathCandidateTemp;
                           idxBestMatch = index;
                           nBestNumImpliedPropsMatched = nNumImpliedPropsMatched;
                        }
                     }
                  }
                  
                  // Fewer used keys, or a tie not won, leaves the current best unchanged.
                  continue;
               }
               
               profpathBest = profpathCandidateTemp;
               idxBestMatch = index;
               nBestNumImpliedPropsMatched = nNumImpliedPropsMatched;
            }
            
            //if the value isn't set, only the first profile is used
            if (i == 0 && bValueNotSet)
               break;
         }
         
         //add the best group as part of this path
         if (profpathBest != null) { 
            //add this list and the path found
            profpathRet.addPath(listSubList.getName(), profpathBest);
            idxMatch.addMatchIndex(idxBestMatch);
         }
      }
      
      return profpathRet;
   }
   
   public int getNumMatchingImpliedProps(Material mat) {
      // Counts used keys whose value equals this profile's implied value for that key, compared
      // with equals, so Boolean.TRUE and the string "true" do not match. Example: Adiabatic scores
      // 2 for a material using ADIABATIC = TRUE and PHASE = "SOLID". Keys the material does not
      // report as used never count.
      int nCount = 0;
      
      String arsValueUsedKeys[] = mat.getUsedKeys();
      for (int nKey = 0; nKey < arsValueUsedKeys.length; ++nKey) {
         Object o = d_impliedProps.get(arsValueUsedKeys[nKey]);
         if (o == null)
            continue;
         if (!o.equals(mat.getValue(arsValueUsedKeys[nKey])))
            continue;
         
         ++nCount;
      }
      
      return nCount;
   }
   
   public Object clone() {
      // Re-adding each prop through addRequiredMatProp rebuilds all three prop maps in vector
      // order while sharing the Prop objects. Groups and implied props are shallow container
      // copies, so group profiles and implied values are shared with the original.
      MaterialProfile profileNew = new MaterialProfile(d_name, d_desc);
      for (int i = 0; i < d_allProfileProps.size(); ++i) 
         profileNew.addRequiredMatProp(d_allProfileProps.get(i));
         
      profileNew.d_profileGroups = (Vector)d_profileGroups.clone();
      profileNew.d_impliedProps = (Hashtable)d_impliedProps.clone();
      return profileNew;
   }
   
   /**
    * Equality is by name only, so equally named profiles with different contents, such as the
    * Thermally Thick variants, count as equal; addProfileGroup relies on this.
    */
   public boolean equals(Object o) {
      if (!(o instanceof MaterialProfile))
         return false;
      if (!((MaterialProfile)o).d_name.equals(d_name)) {
         return false;
      }
      
      return true;
   }
   
   /**
    * Also the root node name that initMat expects, since buildBestPathForMat on the default
    * profile names its root after this profile.
    */
   public static final String DEF_PROFILE_NAME = "Default Material Profile";
   
   /**
    * Created once at class load; static initializers run in textual order, so this assignment
    * happens before the block below attaches the built-in list.
    */
   private static final MaterialProfile d_defaultProfile =
      new MaterialProfile(DEF_PROFILE_NAME);
   static {
      // The Surface Type list is the default profile's only prop, so a best path from it has at
      // most one list entry and no groups.
      d_defaultProfile.addRequiredMatProp(getBuiltinProfiles());
   }
   
   public static MaterialProfile getDefaultProfile() {
      // The same shared instance is returned every time, so changes to it alter the tree for every
      // caller.
      return d_defaultProfile;
   }

   /**
    * Assembles the built-in tree bottom-up: Props first, then leaf profiles, then profiles
    * combining them through addProfileProps, groups and Lists. Many objects are reused by
    * reference. For example, Particles is a group of nine of the eleven surface types, and Fixed
    * Heat Flux sits in three Boundary Type lists, so editing one shared profile changes every
    * place it appears.
    */
   private static MaterialProfile.List getBuiltinProfiles() {
      //builds the built-in material property profiles
      MaterialProfile.List listReturnProfiles = 
         new MaterialProfile.List("Surface Type");

      // Each Prop pairs a key that the scoring and conforming walks look up in the Material with
      // the text shown for it.
      Prop propNoBackDesc = new Prop("ADIABATIC", "Adiabatic");
      Prop propDiffusivity = new Prop("ALPHA", "Diffusivity");
      Prop propPreExpFactor = new Prop("A", "Pre-exponential Factor");
      Prop propThicknessAscending = new Prop("BACKING", "Backing");
      Prop propBurnAwayDesc = new Prop("BURN_AWAY", "Allow Surface to Burn Away");
      Prop propMaxBurningRate = new Prop("BURNING_RATE_MAX", "Maximum Burning Rate");
      Prop propHeatCapacity = new Prop("C_DELTA_RHO", "C*Delta*Rho");
      Prop propHeatCapacity2 = new Prop("C_P", "Specific Heat");
      Prop propHeatCapacityChar = new Prop("C_P_CHAR", "Specific Heat of Char");
      Prop propDensityChar = new Prop("CHAR_DENSITY", "Char Density");
      Prop propFixedWallThickness = new Prop("DELTA", "Wall Thickness");
      Prop propDensity = new Prop("DENSITY", "Density");
      Prop propFirstCellThickness = new Prop("DX_SOLID", "First Cell Thickness");
      Prop propActivationEnergy = new Prop("E", "Activation Energy");
      Prop propExtinGCoefficient = new Prop("E_COEFFICIENT", "Extinguishing Coefficient");
      Prop propEmissivity = new Prop("EMISSIVITY", "Emissivity");
      Prop propFuelFraction = new Prop("FUEL_FRACTION", "Fuel Fraction");
      Prop propHeatFlux = new Prop("HEAT_FLUX", "Heat Flux");
      Prop propHeatOfCombustion = new Prop("HEAT_OF_COMBUSTION", "Heat of Combustion");
      Prop propHeatOfVaporization = new Prop("HEAT_OF_VAPORIZATION", "Heat of Vaporization");
      Prop propHRR = new Prop("HRRPUA", "Heat Release Rate (HRR)");
      Prop propThermalConductivity = new Prop("KS", "Thermal Conductivity");
      Prop propThermalConductivityChar = new Prop("KS_CHAR", "Thermal Conductivity of Char");
      Prop propNoVentDesc = new Prop("LEAKING", "Leaking");
      Prop propMassFluxCritical = new Prop("MASS_FLUX_CRITICAL", "Mass Flux at Ignition Temperature");
      Prop propMoistureFraction = new Prop("MOISTURE_FRACTION", "Water Content by Mass");
      Prop propNPPC = new Prop("NPPC", "Number of Particles Per Cell");
      Prop propDefaultParticleDesc = new Prop("PARTICLES", "Emit the Default Particle");
      Prop propCustomParticleDesc = new Prop("PART_ID", "Emit a Custom Particle");
      Prop propPhaseDesc = new Prop("PHASE", "Phase");
      Prop propPLE = new Prop("PLE", "Atmospheric Profile Exponent");
      Prop propPorosity = new Prop("POROSITY", "Porosity Fraction");
      Prop propWindProfileDesc = new Prop("PROFILE", "Velocity Profile");
      Prop propRampCP = new Prop("RAMP_C_P", "Apply Ramp to Specific Heat");
      Prop propRampCPChar = new Prop("RAMP_C_P_CHAR", "Apply Ramp to Specific Heat of Char");
      Prop propRampKS = new Prop("RAMP_KS", "Apply Ramp to Thermal Conductivity");
      Prop propRampKSChar = new Prop("RAMP_KS_CHAR", "Apply Ramp to Thermal Conductivity of Char");
      Prop propRampHrr = new Prop("RAMP_Q", "Apply Ramp to Heat Release Rate");
      Prop propRampV = new Prop("RAMP_V", "Apply Ramp to Velocity");
      Prop propDensity2 = new Prop("SURFACE_DENSITY", "Surface Density");
      Prop propTransitionTime = new Prop("TAU_Q", "HRR Ramp-up Time");
      Prop propVelRampUpTime = new Prop("TAU_V", "Velocity Ramp-up Time");
      Prop propIgnitionTemperature = new Prop("TMPIGN", "Ignition Temperature");
      Prop propWallTemperature = new Prop("TMPWAL", "Surface Temperature");
      Prop propWallTemperatureInitial = new Prop("TMPWAL0", "Initial Surface Temperature");
      Prop propWallVelocityBoundaryCondition = new Prop("VBC", "Velocity Slip Index");
      Prop propNormalVelocity = new Prop("VEL", "Normal Velocity");
      Prop propTangentialVelocity = new Prop("VEL_T", "Tangential Velocity");
      Prop propVolumeFlux = new Prop("VOLUME_FLUX", "Volume Flux");
      Prop propWallPoints = new Prop("WALL_POINTS", "Internal Wall Points");
      Prop propZ0Desc = new Prop("Z0", "Atmospheric Profile Origin");
         
      // Holds only TMPWAL; used directly in the first Boundary Type list and copied into the two
      // Fixed Temperature variants built later.
      MaterialProfile profileTempWallLayerThermallyThinBurnAway = new MaterialProfile("Fixed Temperature");
      profileTempWallLayerThermallyThinBurnAway.addRequiredMatProp(propWallTemperature);

      //heat flux wall layer
      MaterialProfile profileHeatFluxWallLayer = new MaterialProfile("Fixed Heat Flux");
      profileHeatFluxWallLayer.addRequiredMatProp(propHeatFlux);

      //thermally thick wall layer
      MaterialProfile profileThermallyThickWallLayerBase = new MaterialProfile("Thermally Thick");
      profileThermallyThickWallLayerBase.addRequiredMatProp(propWallTemperatureInitial);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propThermalConductivity);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propRampKS);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propHeatCapacity2);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propRampCP);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propFixedWallThickness);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propDensity);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propDensity2);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propDiffusivity);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propWallPoints);
      profileThermallyThickWallLayerBase.addRequiredMatProp(propFirstCellThickness);

      // Each Thermally Thick step copies the previous one and adds one prop under the same name:
      // the base, then BURN_AWAY, then TMPIGN. Since equals compares names, these variants count
      // as equal profiles.
      MaterialProfile profileThermallyThickWallLayerBurnAway = new MaterialProfile("Thermally Thick");
      profileThermallyThickWallLayerBurnAway.addProfileProps(profileThermallyThickWallLayerBase);
      profileThermallyThickWallLayerBurnAway.addRequiredMatProp(propBurnAwayDesc);

      MaterialProfile profileThermallyThickWallLayerBurnAwayAndIgn = new MaterialProfile("Thermally Thick");
      profileThermallyThickWallLayerBurnAwayAndIgn.addProfileProps(profileThermallyThickWallLayerBurnAway);
      profileThermallyThickWallLayerBurnAwayAndIgn.addRequiredMatProp(propIgnitionTemperature);

      // The char layer props are gathered here only to be copied into Char Boundary Conditions
      // further down.
      MaterialProfile profileThermallyThickWallLayerChar = new MaterialProfile("Thermally Thick");
      profileThermallyThickWallLayerChar.addRequiredMatProp(propThermalConductivityChar);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propRampKSChar);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propHeatCapacityChar);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propRampCPChar);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propDensityChar);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propWallPoints);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propFirstCellThickness);
      profileThermallyThickWallLayerChar.addRequiredMatProp(propBurnAwayDesc);

      //thermally thin wall layer
      MaterialProfile profileThermallyThinWallLayerBase = new MaterialProfile("Thermally Thin");
      profileThermallyThinWallLayerBase.addRequiredMatProp(propWallTemperatureInitial);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propHeatCapacity);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propHeatCapacity2);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propRampCP);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propFixedWallThickness);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propDensity);
      profileThermallyThinWallLayerBase.addRequiredMatProp(propDensity2);

      MaterialProfile profileThermallyThinWallLayerBurnAway = new MaterialProfile("Thermally Thin");
      profileThermallyThinWallLayerBurnAway.addProfileProps(profileThermallyThinWallLayerBase);
      profileThermallyThinWallLayerBurnAway.addRequiredMatProp(propBurnAwayDesc);

      MaterialProfile profileThermallyThinWallLayerBurnAwayAndIgn = new MaterialProfile("Thermally Thin");
      profileThermallyThinWallLayerBurnAwayAndIgn.addProfileProps(profileThermallyThinWallLayerBurnAway);
      profileThermallyThinWallLayerBurnAwayAndIgn.addRequiredMatProp(propIgnitionTemperature);
         
      //particles
      MaterialProfile profileParticlesDesc = new MaterialProfile("Particles");
      profileParticlesDesc.addRequiredMatProp(propNPPC);
      profileParticlesDesc.addRequiredMatProp(propDefaultParticleDesc);
      profileParticlesDesc.addRequiredMatProp(propCustomParticleDesc);
      
      //burner profile
      MaterialProfile profileBurnerDesc = new MaterialProfile("Burner Fire");
      profileBurnerDesc.addRequiredMatProp(propHRR);
      profileBurnerDesc.addRequiredMatProp(propTransitionTime);
      profileBurnerDesc.addRequiredMatProp(propRampHrr);
      profileBurnerDesc.addRequiredMatProp(propHeatOfCombustion);
      profileBurnerDesc.addRequiredMatProp(propFuelFraction);
      profileBurnerDesc.addRequiredMatProp(propExtinGCoefficient);
      profileBurnerDesc.addRequiredMatProp(propPorosity);
      profileBurnerDesc.addProfileGroup(profileParticlesDesc);
      // Implied PHASE SOLID lets a material already marked SOLID score one more used key for this
      // profile.
      profileBurnerDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
      
      //constant hrr solid
      MaterialProfile profileConstantHRRSolidDesc = new MaterialProfile("Flammable Solid (Constant HRR)");
      profileConstantHRRSolidDesc.addRequiredMatProp(propHRR);
      profileConstantHRRSolidDesc.addRequiredMatProp(propTransitionTime);
      profileConstantHRRSolidDesc.addRequiredMatProp(propRampHrr);
      profileConstantHRRSolidDesc.addRequiredMatProp(propHeatOfCombustion);
      profileConstantHRRSolidDesc.addRequiredMatProp(propFuelFraction);
      profileConstantHRRSolidDesc.addRequiredMatProp(propExtinGCoefficient);
      profileConstantHRRSolidDesc.addRequiredMatProp(propPorosity);
      
      //backing
      MaterialProfile profileBacking = new MaterialProfile("Boundary Conditions");
      
      // The first Boundary Type list; its Fixed Temperature entry carries only TMPWAL, unlike the
      // variants built for the two later lists.
      MaterialProfile.List listBackingDesc = new MaterialProfile.List("Boundary Type");
      listBackingDesc.addMaterialProfile(profileTempWallLayerThermallyThinBurnAway);
      listBackingDesc.addMaterialProfile(profileHeatFluxWallLayer);
      listBackingDesc.addMaterialProfile(profileThermallyThickWallLayerBurnAwayAndIgn);
      listBackingDesc.addMaterialProfile(profileThermallyThinWallLayerBurnAwayAndIgn);
      profileBacking.addRequiredMatProp(listBackingDesc);
      profileConstantHRRSolidDesc.addProfileGroup(profileBacking);
      
      profileConstantHRRSolidDesc.addProfileGroup(profileParticlesDesc);
      profileConstantHRRSolidDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
      
      //phial solid
      MaterialProfile profileSolidDesc = new MaterialProfile("Flammable Solid");
      profileSolidDesc.addRequiredMatProp(propHeatOfVaporization);
      profileSolidDesc.addRequiredMatProp(propHeatOfCombustion);
      profileSolidDesc.addRequiredMatProp(propMaxBurningRate);
      profileSolidDesc.addRequiredMatProp(propFuelFraction);
      profileSolidDesc.addRequiredMatProp(propEmissivity);
      profileSolidDesc.addRequiredMatProp(propThicknessAscending);
         
      //backing
      profileBacking = new MaterialProfile("Boundary Conditions");
      
      // A new list and Fixed Temperature profile per surface type, so these additions do not
      // change the Constant HRR tree.
      listBackingDesc = new MaterialProfile.List("Boundary Type");
      MaterialProfile profileHandBuiltIgnitionTemp =
         new MaterialProfile("Fixed Temperature");
      profileHandBuiltIgnitionTemp.addProfileProps(profileTempWallLayerThermallyThinBurnAway);
      // TAU_Q and RAMP_Q reused under temperature labels; addRequiredMatProp has not seen these
      // names in this profile yet, so the new descriptions are kept.
      profileHandBuiltIgnitionTemp.addRequiredMatProp(
         new MaterialProfile.Prop(propTransitionTime.getName(), "Temperature Ramp-up Time"));
      profileHandBuiltIgnitionTemp.addRequiredMatProp(
         new MaterialProfile.Prop(propRampHrr.getName(), "Apply Ramp to Surface Temperature"));
      listBackingDesc.addMaterialProfile(profileHandBuiltIgnitionTemp);

      listBackingDesc.addMaterialProfile(profileHeatFluxWallLayer);
      listBackingDesc.addMaterialProfile(profileThermallyThickWallLayerBurnAwayAndIgn);
      listBackingDesc.addMaterialProfile(profileThermallyThinWallLayerBurnAwayAndIgn);
      profileBacking.addRequiredMatProp(listBackingDesc);
      profileSolidDesc.addProfileGroup(profileBacking);
      
      profileSolidDesc.addProfileGroup(profileParticlesDesc);
      profileSolidDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
         
      //non-phial solid
      MaterialProfile profileNonPhialSolidDesc = new MaterialProfile("Non-Flammable Solid");
      profileNonPhialSolidDesc.addRequiredMatProp(propEmissivity);
      profileNonPhialSolidDesc.addRequiredMatProp(propThicknessAscending);
         
      //backing
      profileBacking = new MaterialProfile("Boundary Conditions");
      
      listBackingDesc = new MaterialProfile.List("Boundary Type");
      // Rebuilt rather than reused, so the two Fixed Temperature variants are separate objects
      // with equal contents.
      profileHandBuiltIgnitionTemp = new MaterialProfile("Fixed Temperature");
      profileHandBuiltIgnitionTemp.addProfileProps(profileTempWallLayerThermallyThinBurnAway);
      profileHandBuiltIgnitionTemp.addRequiredMatProp(new MaterialProfile.Prop(
         propTransitionTime.getName(), "Temperature Ramp-up Time"));
      profileHandBuiltIgnitionTemp.addRequiredMatProp(new MaterialProfile.Prop(
         propRampHrr.getName(), "Apply Ramp to Surface Temperature"));
      listBackingDesc.addMaterialProfile(profileHandBuiltIgnitionTemp);

      listBackingDesc.addMaterialProfile(profileHeatFluxWallLayer);
      // Non-Flammable Solid offers the base Thermally Thick and Thin layers, without BURN_AWAY or
      // TMPIGN.
      listBackingDesc.addMaterialProfile(profileThermallyThickWallLayerBase);
      listBackingDesc.addMaterialProfile(profileThermallyThinWallLayerBase);
      profileBacking.addRequiredMatProp(listBackingDesc);
      profileNonPhialSolidDesc.addProfileGroup(profileBacking);
         
      profileNonPhialSolidDesc.addProfileGroup(profileParticlesDesc);
      profileNonPhialSolidDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
         
      //liquid
      MaterialProfile profileLiquidDesc = new MaterialProfile("Liquid Fuel");
      profileLiquidDesc.addRequiredMatProp(propHeatOfVaporization);
      profileLiquidDesc.addRequiredMatProp(propHeatOfCombustion);
      profileLiquidDesc.addRequiredMatProp(propMaxBurningRate);
      profileLiquidDesc.addRequiredMatProp(propFuelFraction);
      profileLiquidDesc.addRequiredMatProp(propEmissivity);
      profileLiquidDesc.addRequiredMatProp(propThicknessAscending);
         
      //backing
      profileBacking = new MaterialProfile("Boundary Conditions");
      // No List here: the liquid's Boundary Conditions group takes the burn-away Thermally Thick
      // props directly and adds TMPIGN labelled as boiling temperature.
      profileBacking.addProfileProps(profileThermallyThickWallLayerBurnAway);
      profileBacking.addRequiredMatProp(new Prop(propIgnitionTemperature.getName(), "Boiling Temperature"));
      profileLiquidDesc.addProfileGroup(profileBacking);
         
      profileLiquidDesc.addProfileGroup(profileParticlesDesc);
      profileLiquidDesc.addImpliedProp(propPhaseDesc.getName(), "LIQUID");
         
      //charring fuel
      MaterialProfile profileCharringFuelDesc = new MaterialProfile("Charring Fuel");
      profileCharringFuelDesc.addRequiredMatProp(propHeatOfVaporization);
      profileCharringFuelDesc.addRequiredMatProp(propHeatOfCombustion);
      profileCharringFuelDesc.addRequiredMatProp(propMaxBurningRate);
      profileCharringFuelDesc.addRequiredMatProp(propFuelFraction);
      profileCharringFuelDesc.addRequiredMatProp(propEmissivity);
      profileCharringFuelDesc.addRequiredMatProp(propThicknessAscending);
      profileCharringFuelDesc.addRequiredMatProp(propPreExpFactor);
      profileCharringFuelDesc.addRequiredMatProp(propActivationEnergy);
      profileCharringFuelDesc.addRequiredMatProp(propMassFluxCritical);
      profileCharringFuelDesc.addRequiredMatProp(propIgnitionTemperature);
         
      //virgin boundary conditions
      MaterialProfile profileVirginBC = new MaterialProfile("Virgin Boundary Conditions");
      profileVirginBC.addRequiredMatProp(propThermalConductivity);
      profileVirginBC.addRequiredMatProp(propRampKS);
      profileVirginBC.addRequiredMatProp(propHeatCapacity2);
      profileVirginBC.addRequiredMatProp(propRampCP);
      profileVirginBC.addRequiredMatProp(propFixedWallThickness);
      profileVirginBC.addRequiredMatProp(propDensity);
      profileVirginBC.addRequiredMatProp(propDensity2);
      profileVirginBC.addRequiredMatProp(propDiffusivity);
      profileVirginBC.addRequiredMatProp(propMoistureFraction);
      profileCharringFuelDesc.addProfileGroup(profileVirginBC);
      
      //char boundary conditions
      MaterialProfile profileCharringFuelDescCharBC = new MaterialProfile("Char Boundary Conditions");
      // Copies the char props rather than attaching profileThermallyThickWallLayerChar as the
      // group, so this group carries its own name.
      profileCharringFuelDescCharBC.addProfileProps(profileThermallyThickWallLayerChar);
      profileCharringFuelDesc.addProfileGroup(profileCharringFuelDescCharBC);
         
      profileCharringFuelDesc.addProfileGroup(profileParticlesDesc);
      profileCharringFuelDesc.addImpliedProp(propPhaseDesc.getName(), "CHAR");
         
      //liquid thermoplastic
      MaterialProfile profileLiquidThermoplasticDesc = new MaterialProfile("Liquid Thermoplastic");
      profileLiquidThermoplasticDesc.addRequiredMatProp(propHeatOfVaporization);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propHeatOfCombustion);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propMaxBurningRate);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propFuelFraction);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propEmissivity);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propThicknessAscending);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propPreExpFactor);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propActivationEnergy);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propMassFluxCritical);
      profileLiquidThermoplasticDesc.addRequiredMatProp(propIgnitionTemperature);
         
      //backing
      profileBacking = new MaterialProfile("Boundary Conditions");
      
      listBackingDesc = new MaterialProfile.List("Boundary Type");
      listBackingDesc.addMaterialProfile(profileThermallyThickWallLayerBurnAway);
      listBackingDesc.addMaterialProfile(profileThermallyThinWallLayerBurnAway);
      profileBacking.addRequiredMatProp(listBackingDesc);
      profileLiquidThermoplasticDesc.addProfileGroup(profileBacking);
         
      profileLiquidThermoplasticDesc.addProfileGroup(profileParticlesDesc);
      profileLiquidThermoplasticDesc.addImpliedProp(propPhaseDesc.getName(), "LIQUID");
         
      //charring thermoplastic
      MaterialProfile profileCharringThermoplasticDesc = new MaterialProfile("Charring Thermoplastic");
      // Copies the props, the shared Boundary Conditions and Particles groups, and PHASE LIQUID;
      // the next line replaces PHASE with CHAR.
      profileCharringThermoplasticDesc.addProfileProps(profileLiquidThermoplasticDesc);
      profileCharringThermoplasticDesc.addImpliedProp(propPhaseDesc.getName(), "CHAR");
         
      //fan/wind
      MaterialProfile profileFanWindDesc = new MaterialProfile("Fan/Wind");
      // The same keys as the Fixed Temperature variants, relabelled for air temperature.
      profileFanWindDesc.addRequiredMatProp(new Prop(propWallTemperature.getName(), "Air Temperature"));
      profileFanWindDesc.addRequiredMatProp(new Prop(propTransitionTime.getName(), "Temperature Ramp-up Time"));
      profileFanWindDesc.addRequiredMatProp(new Prop(propRampHrr.getName(), "Apply Ramp to Air Temperature"));
         
      //air flow
      MaterialProfile profileAirFlowDesc = new MaterialProfile("Air Flow");
      profileAirFlowDesc.addRequiredMatProp(propNormalVelocity);
      profileAirFlowDesc.addRequiredMatProp(propVolumeFlux);
      profileAirFlowDesc.addRequiredMatProp(propTangentialVelocity);
      profileAirFlowDesc.addRequiredMatProp(propVelRampUpTime);
      profileAirFlowDesc.addRequiredMatProp(propRampV);
      profileAirFlowDesc.addRequiredMatProp(propWallVelocityBoundaryCondition);
         
      //wind profile    
      MaterialProfile.List listWindProfileDesc =  new MaterialProfile.List(propWindProfileDesc.getName(), "Wind Profile");
   
      // These profile names are the values expected under PROFILE; only ATMOSPHERIC adds props,
      // PLE and Z0.
      MaterialProfile profileProfileDesc = new MaterialProfile("TOP_HAT", "Top Hat (Default)");
      listWindProfileDesc.addMaterialProfile(profileProfileDesc);
      profileProfileDesc = new MaterialProfile("PARABOLIC", "Parabolic");
      listWindProfileDesc.addMaterialProfile(profileProfileDesc);
      profileProfileDesc = new MaterialProfile("ATMOSPHERIC", "Atmospheric");
      profileProfileDesc.addRequiredMatProp(propPLE);
      profileProfileDesc.addRequiredMatProp(propZ0Desc);
      listWindProfileDesc.addMaterialProfile(profileProfileDesc); 
         
      profileAirFlowDesc.addRequiredMatProp(listWindProfileDesc);
         
      profileFanWindDesc.addProfileGroup(profileAirFlowDesc);
   
      profileFanWindDesc.addProfileGroup(profileParticlesDesc);
         
      profileFanWindDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
         
      //adiabatic
      MaterialProfile profileAdiabaticDesc = new MaterialProfile("Adiabatic");
      // Adiabatic has no required props, only these two implied values, so its path count is 2 and
      // its used count is the number of them the material matches.
      profileAdiabaticDesc.addImpliedProp(propNoBackDesc.getName(), Boolean.TRUE);
      profileAdiabaticDesc.addImpliedProp(propPhaseDesc.getName(), "SOLID");
      
      //inert
      MaterialProfile profileInertDesc = new MaterialProfile("Inert");
   
      //add in the profiles
      listReturnProfiles.addMaterialProfile(profileInertDesc);
      // Insertion order is the tie-break order among Surface Type choices. Inert, added first and
      // with no props, scores 0 of 0, which getIndex reads as 1.0, so it beats any later candidate
      // that also matches zero keys.
      listReturnProfiles.addMaterialProfile(profileAdiabaticDesc);
      listReturnProfiles.addMaterialProfile(profileBurnerDesc);
      listReturnProfiles.addMaterialProfile(profileFanWindDesc);
      listReturnProfiles.addMaterialProfile(profileSolidDesc);
      listReturnProfiles.addMaterialProfile(profileConstantHRRSolidDesc);
      listReturnProfiles.addMaterialProfile(profileNonPhialSolidDesc);
      listReturnProfiles.addMaterialProfile(profileLiquidDesc);
      listReturnProfiles.addMaterialProfile(profileCharringFuelDesc);
      listReturnProfiles.addMaterialProfile(profileLiquidThermoplasticDesc);
      listReturnProfiles.addMaterialProfile(profileCharringThermoplasticDesc);
      return listReturnProfiles;
   }

}
