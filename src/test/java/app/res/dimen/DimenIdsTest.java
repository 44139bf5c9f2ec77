package app.res.dimen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Uses reflection to check that the static fields of DimenIds, sorted by name, hold consecutive
 * int values from 2131100308 up. Only 2131100388–2131100389 and 2131100627–2131100630 are skipped,
 * which makes 326 fields in all.
 */
public class DimenIdsTest {

    @Test
    public void idsAreDistinctAndAscendInNameOrderWithOnlyTheNamedGaps() throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Field field : DimenIds.class.getDeclaredFields())
            if (Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        // getDeclaredFields returns fields in no set order, so sorting by name gives a fixed order
        // to check against.
        fields.sort(Comparator.comparing(Field::getName));

        int expected = 2131100308;
        for (Field field : fields) {
            if (expected == 2131100388)
                expected = 2131100390;
            if (expected == 2131100627)
                expected = 2131100631;
            assertEquals(field.getName(), expected, field.getInt(null));
            expected++;
        }
        // expected ends one past the last value, which also pins the field count.
        assertEquals(2131100640, expected);
    }
}
