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
                new SurveyPagesEndpoint("/SurveyProxy/resources/survey/", "surveys.json", "Surveys"), new SurveyPagesEndpoint("/SocialProxy/resources/social/", "socials.json", "Social meetings"), new NewsFeedEndpoint("/TwitterProxy/resources/timeline/"), new NewsFeedEndpoint("/TwitterProxy/media/"), new NewsFeedEndpoint("/PushProxy/resources/messages/"), new NewsFeedEndpoint("/SurveyProxy/resources/external/"),

                // shell

                // base

        };
    }
}
