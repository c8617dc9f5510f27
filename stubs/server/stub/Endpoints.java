package stub;

/**
 * The stub server's endpoints: one line each, under the part that adds it.
 */
class Endpoints {

    static StubEndpoint[] all() {
        return new StubEndpoint[]{
                // data: congress lists, keyword look-up, congress database, app version, stats upload
                new CongressListEndpoint(), new KeywordEndpoint(), new CongressDatabaseEndpoint(),
                new AppVersionEndpoint(), new StatsEndpoint(),

                // congress

                // update
                new VersionEndpoint(), new AgendaSyncEndpoint(), new B2MatchMeetingsEndpoint(),

                // sessions: chat page
                new ChatEndpoint(),

                // venue
                new RatingEndpoint(),

                // news

                // shell

                // base

        };
    }
}
