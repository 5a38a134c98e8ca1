/*
 * Merges individual on-demand stop bookings into groups that share a departure time and bus stop,
 * keeping first-seen order. Each group totals passenger counts and joins distinct, trimmed
 * passenger names and notes. differs then compares a group's totals against separately supplied
 * values, treating null text as empty.
 */
package com.android.BuergerBus.onDemandStops.service;

import com.android.BuergerBus.onDemandStops.rest.model.OnDemandStopDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class OnDemandStopAggregator {

    private OnDemandStopAggregator() {
    }

    /**
     * Time, route and stop are copied from the first booking that created the group; later
     * bookings are only appended to bookings.
     */
    public static final class Group {
        public final int hour;
        public final int minute;
        public final String routeName;
        public final String busstopName;
        public final List<OnDemandStopDto> bookings = new ArrayList<>();

        Group(OnDemandStopDto dto) {
            this.hour = dto.getHour();
            this.minute = dto.getMinute();
            this.routeName = dto.getRouteName();
            this.busstopName = dto.getBusstopName();
        }

        public int getPassengerCount() {
            int sum = 0;
            for (OnDemandStopDto s : bookings) {
                sum += s.getPassengerCount();
            }
            return sum;
        }

        /**
         * The LinkedHashSet drops repeats while keeping first-seen order, so names "Ann", " Ann ",
         * "Bo" join to "Ann, Bo".
         */
        public String getPassengerNames() {
            Set<String> names = new LinkedHashSet<>();
            for (OnDemandStopDto s : bookings) {
                addIfPresent(names, s.getPassengerName());
            }
            return String.join(", ", names);
        }

        public String getNotes() {
            Set<String> notes = new LinkedHashSet<>();
            for (OnDemandStopDto s : bookings) {
                addIfPresent(notes, s.getNotes());
            }
            return String.join(" | ", notes);
        }

        /**
         * Null and whitespace-only values are skipped, and stored values are trimmed so that
         * padded duplicates collapse.
         */
        private static void addIfPresent(Set<String> set, String value) {
            if (value != null && !value.trim().isEmpty()) {
                set.add(value.trim());
            }
        }
    }

    /**
     * The LinkedHashMap keeps groups in the order their first booking appears in stops.
     */
    public static List<Group> group(List<OnDemandStopDto> stops) {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (OnDemandStopDto s : stops) {
            // The route is not part of the key, so bookings on different routes at the same time
            // and stop share one group; hour 7, minute 5, stop "Markt" gives "7:5;Markt".
            String key = s.getHour() + ":" + s.getMinute() + ";" + s.getBusstopName();
            Group group = groups.get(key);
            if (group == null) {
                group = new Group(s);
                groups.put(key, group);
            }
            group.bookings.add(s);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Null pax or notes become "" so that they match a group whose bookings have no names or
     * notes, as join then yields "".
     */
    public static boolean differs(Group g, String pax, int passengerCount, String notes) {
        return g.getPassengerCount() != passengerCount
                || !Objects.equals(g.getPassengerNames(), pax != null ? pax : "")
                || !Objects.equals(g.getNotes(), notes != null ? notes : "");
    }
}
