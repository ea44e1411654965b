package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.INamed;

import thunderheadeng.util.Filters;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;
import thunderheadeng.util.theUtil;

/** Expands functionality for generating names for objects. Support generating
 * names for INamed objects.
 */
public class PyroNamesDB extends NamesDB {
    
    /** Generates a list of valid names.
     * 
     * @param <T>           generic type implementing INamed
     * @param items         items for which we need a list of valid names
     * @param baseName      base name to use
     * @param objsInModel   whether the items' current names count as in use
     * @return              the generated names
     */
    public <T extends INamed> List<String> generateValidNames(
            Collection<T> items, 
            String baseName, 
            boolean objsInModel) {
        
        // When objsInModel is false, no names count as taken, so the base name itself can be
        // returned.
        return generateNames(items, new INameGen<T>() {
            @Override public List<String> generate(NameGenerator nameG, List<T> items2) {
                
                // Build a set of names that are in use
                Set<String> names = new HashSet<>();
                if (objsInModel) {
                    for (INamed nv : items2) {
                        names.add(nv.getName());
                    }
                }
                
                // The predicate reads this set of current item names as the names already in use.
                Predicate<String> isTaken = Filters.accept(names);
                
                // Create the names
                List<String> res = nameG.generateValidNames(items2.size(), baseName, isTaken);
                return res;
                
            }
        });
        
    }
    
    /** Generates a list of valid names, one for each of the supplied items.
     * 
     * @param items     objects for which we need names. If all of these items
     *      have the same name then that name is used as the base name for all
     *      of them. If all items do not have the same name then it figures out
     *      new, valid names for each item.
     * @param objsInModel   whether the items' current names count as in use
     * @return              the generated names
     */
    public <T extends INamed> List<String> generateValidNames(
            Collection<T> items,
            boolean objsInModel) {
        
        // In the uniform case the shared name is the base name, so three items all named "Wall"
        // get three distinct names built from "Wall".
        return generateNames(items, new INameGen<T>() {
            @Override public List<String> generate(NameGenerator nameG, List<T> items2) {
                
                // Build a set of names that are in use
                Set<String> names = new HashSet<>();
                if (objsInModel) {
                    for (INamed nv : items2) {
                        names.add(nv.getName());
                    }
                }
                
                final Set<String> names2 = names;
                // Reads names2 live, so names removed in the loop below become available again.
                Predicate<String> isTaken = (String str) -> {
                    return names2.contains(str);
                };
                
                List<String> res;
                if (getUniformNames(items2)) {
                    // All items have the same name
                    
                    // Create valid names
                    res = nameG.generateValidNames(items2.size(), items2.get(0).getName(), isTaken);
                    
                } else {
                    // Items do not have the same name
                    
                    // List of names we've used. This prevents two items from having the same name.
                    final Set<String> used = new HashSet<>();
                    Predicate<String> isUnused = (String str) -> {
                        return !used.contains(str);
                    };
                    
                    res = new ArrayList<>(items2.size());
                    for (INamed nv : items2) {
                        // Each item is named alone, so it must avoid names taken in the model and
                        // names already given to earlier items.
                        List<String> res1 = nameG.generateValidNames(1, nv.getName(), isTaken, isUnused);
                        
                        res.add(res1.get(0));
                        used.add(res1.get(0));
                        // Once an item takes a name it no longer counts as a model name; a later
                        // item is kept off it by the used set instead.
                        names2.remove(res1.get(0));
                    }
                }
                
                return res;
            }
        });
        
    }

    /** Determines whether all of the supplied items have the same name.
     * 
     * @param items     items to check. An empty list will automatically pass.
     * @return          true if all items have the same name
     */
    private static boolean getUniformNames(List<? extends INamed> items) {
        
        // Empty lists automatically pass
        if (items.isEmpty()) {
            // An empty list counts as uniform, but then no name is generated, so items2.get(0) is
            // never reached.
            return true;
        }
        
        // Check name of first item
        String firstName = items.get(0).getName();
        
        // Check all other items
        for (int i=1; i<items.size(); i++) {
            
            // If the item doesn't have the same name as the first one then
            // we know the names are not the same.
            if (!theUtil.equal(firstName, items.get(i).getName())) {
                // Names are compared with theUtil.equal instead of equals, so a null first name is
                // checked without calling a method on it.
                return false;
            }
            
        }
        
        // All items have the same name
        return true;
        
    }
    
}
