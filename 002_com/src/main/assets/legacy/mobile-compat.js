/* Placeholder for the legacy mobile-compat.js of the game's web front end (provided by the game's server). */
