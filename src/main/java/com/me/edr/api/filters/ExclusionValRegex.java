/*
 * Checks an exclusion value by converting any incoming object into an EDRExclusionBean, trimming
 * its value and matching it against the regex that its exclusion type selects. Type 3 values must
 * also end in one of the listed extensions before the regex is tried.
 */
package com.me.edr.api.filters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.edr.api.v1.model.config.EDRExclusionBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExclusionValRegex
{
    /**
     * Maps exclusion-type codes to the patterns that isValidExclusion checks. A code with no entry
     * makes validation return false.
     */
    private static final Map<Integer, String> CODE_TO_REGEX = new HashMap<>();

    static
    {
        CODE_TO_REGEX.put(1, "^[A-Fa-f0-9]{40}$"); //sha-1
        CODE_TO_REGEX.put(2, "^[A-Fa-f0-9]{64}$"); //sha-2
        CODE_TO_REGEX.put(3, "^([A-z]:)?(\\\\[\\w\\-().!$%^ &@#;=,{}\\[\\]'+~`]+)+(\\.[\\w]{3,})?$"); //file-path
        CODE_TO_REGEX.put(4, ".*");
    }

    public static String getRegexByCode(int code)
    {
        return CODE_TO_REGEX.get(code);
    }

    private static final List<String> EXECUTABLE_EXTENSIONS = Arrays.asList(".exe", ".msi", ".dll", ".sys", ".msp", ".msi", ".lnk");

    public static boolean isValidExclusion(Object bean) throws Exception
    {
        try
        {
            EDRExclusionBean edrExclusionBean = getExclusion(bean);
            String exclusionValue = edrExclusionBean.getExclusion_value();
            if (exclusionValue != null)
            {
                exclusionValue = exclusionValue.trim();
            }

            if (exclusionValue == null || exclusionValue.isEmpty())
            {
                return false;
            }
            // File paths must end with an executable extension
            if (edrExclusionBean.getExclusion_type() == 3 &&
                    (exclusionValue.lastIndexOf('.') == -1 || !EXECUTABLE_EXTENSIONS.contains(exclusionValue.substring(exclusionValue.lastIndexOf('.')).toLowerCase(Locale.ROOT))))
            {
                // Reached when a type 3 value has no dot, or when its suffix from the last dot,
                // lowercased, is not in the list. For example "\tools\app.EXE" gives ".exe" and
                // goes on to the regex, while "\tools\readme" is rejected here.
                return false;
            }
            String regex = getRegexByCode(edrExclusionBean.getExclusion_type());
            if (regex == null)
            {
                return false;
            }
            return exclusionValue.matches(regex);
        }
        catch (Exception exception)
        {
            // Any failure, including a failed bean conversion, surfaces as a plain Exception that
            // carries a fixed message and no cause.
            throw new Exception(" Exception in Validating Exclusion value");
        }

    }

    private static EDRExclusionBean getExclusion(Object bean)
    {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(bean, EDRExclusionBean.class);
    }

}
