package org.daltalia.core.user.population;

import java.util.List;

import org.daltalia.core.user.directory.UserDirectory;

public record UserPopulation(String id, List<UserDirectory> userDirectories)
{
}
