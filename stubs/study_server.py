"""Stand-in for the study's server, which can't be had here.

It serves, over HTTPS with its own certificate (server.crt, trusted by the app's res/raw/pa), the
calls the app makes: accounts, tokens, couples, locations, and questionnaires that open when both
partners are within 50 m of each other. Everything lives in memory; each questionnaire result is
also printed on standard output as one line, "result <json>".

    python3 stubs/study_server.py --port 8443 --user alice:secret --user bob:secret \
        --couple alice,bob,manipulation

--user adds an account, --couple pairs two accounts as the study staff do (add "manipulation"
for that group). The app reaches it with -Dpa.base=https://127.0.0.1:8443/pa.
"""
import argparse
import datetime
import itertools
import json
import math
import os
import secrets
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NEAR = 50  # metres, as the app's Storage.DISTANCE_FOR_NEAR
CYCLE = datetime.timedelta(hours=2)  # a couple's next questionnaire starts this long after a result
DATE_FORMAT = '%Y-%m-%d %H:%M:%S.%f'

SLIDERS = [['security', 'How secure do you feel right now?'],
           ['intimacy', 'How close do you feel to your partner?'],
           ['stress', 'How stressed do you feel?'],
           ['valence1', 'How pleasant was the touch?'],
           ['valence2', 'How pleasant is this moment?']]
YESNO = [['yesno1', 'Did you touch each other?'],
         ['yesno2', 'Did you start the touch?'],
         ['yesno3', 'Were other people around?'],
         ['yesno4', 'Did you talk while touching?']]
MANIPULATION = [['manipulation1', 'How much did you think of the instructions?'],
                ['manipulation2', 'How easy was it to follow them?']]
DECLINE = [['busy', 'I am busy right now'],
           ['not_together', '%s is not with me'],
           ['no_wish', 'I do not want to answer now']]


def now():
    return datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)


def date_string(date):
    return date.strftime(DATE_FORMAT)[:-3]


def distance(a, b):
    """Great-circle distance in metres between two (lat, lon) pairs."""
    lat1, lon1, lat2, lon2 = map(math.radians, (*a, *b))
    h = (math.sin((lat2 - lat1) / 2) ** 2
         + math.cos(lat1) * math.cos(lat2) * math.sin((lon2 - lon1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(h))


class Study:
    def __init__(self):
        self.lock = threading.Lock()
        self.passwords = {}
        self.tokens = {}        # token -> username
        self.couples = {}       # username -> couple
        self.locations = {}     # username -> (lat, lon)
        self.ids = itertools.count(1)

    def add_user(self, username, password):
        self.passwords[username] = password
        token = secrets.token_hex(20)
        self.tokens[token] = username
        return token

    def token_of(self, username):
        return next(t for t, u in self.tokens.items() if u == username)

    def pair(self, first, second, manipulation):
        couple = {'members': (first, second), 'manipulation': manipulation,
                  'interaction': None, 'cycle_start': now()}
        self.couples[first] = self.couples[second] = couple

    def partner_of(self, username):
        couple = self.couples[username]
        return couple['members'][1] if couple['members'][0] == username else couple['members'][0]

    def couple_distance(self, username):
        if username not in self.couples:
            return -1
        here, there = self.locations.get(username), self.locations.get(self.partner_of(username))
        return -1 if here is None or there is None else distance(here, there)

    # calls ----------------------------------------------------------------------------------

    def register(self, user, body):
        username, password = body.get('username'), body.get('password')
        if not username or not password:
            return 400, {'success': False, 'error': 'A username and a password are needed.'}
        if username in self.passwords:
            return 409, {'success': False, 'error': 'This username is taken.'}
        return 200, {'success': True, 'token': self.add_user(username, password)}

    def token(self, user, body):
        username = body.get('username')
        if username not in self.passwords or self.passwords[username] != body.get('password'):
            return 200, {'success': False, 'errors': 'Unable to log in with provided credentials.'}
        return 200, {'success': True, 'token': self.token_of(username)}

    def partner(self, user, body):
        if user not in self.couples:
            return 200, {'success': True, 'couple': False}
        return 200, {'success': True, 'couple': True, 'username': self.partner_of(user),
                     'distance': self.couple_distance(user),
                     'is_manipulation': self.couples[user]['manipulation']}

    def update_location(self, user, body):
        if 'lat' in body and 'lon' in body:
            self.locations[user] = (float(body['lat']), float(body['lon']))
        answer = {'success': True, 'distance': self.couple_distance(user)}
        there = self.locations.get(self.partner_of(user)) if user in self.couples else None
        if there is not None:
            answer['partner_lat'], answer['partner_lon'] = there
        return 200, answer

    def check_for_questionnaire(self, user, body):
        couple = self.couples.get(user)
        if couple is None:
            return 200, {'success': True, 'start_interaction': False}
        near = 0 <= self.couple_distance(user) <= NEAR
        if couple['interaction'] is None and near and now() >= couple['cycle_start']:
            couple['interaction'] = {'id': next(self.ids), 'notified': set(), 'results': {}}
        interaction = couple['interaction']
        if interaction is None or user in interaction['notified']:
            return 200, {'success': True, 'start_interaction': False}
        interaction['notified'].add(user)
        return 200, {'success': True, 'start_interaction': True, 'interaction_id': interaction['id'],
                     'sliders': SLIDERS, 'yesno_questions': YESNO,
                     'manipulation_sliders': MANIPULATION, 'decline_choices': DECLINE}

    def questionnaire_result(self, user, body):
        couple = self.couples.get(user)
        interaction = couple and couple['interaction']
        if (not interaction or body.get('interaction_id') != interaction['id']
                or user in interaction['results']):
            return 400, {'success': False, 'error': 'No open questionnaire has this id.'}
        received = now()
        interaction['results'][user] = dict(body, username=user, received_at=date_string(received))
        print('result ' + json.dumps(interaction['results'][user], sort_keys=True), flush=True)
        couple['cycle_start'] = received + CYCLE
        if len(interaction['results']) == 2:
            couple['interaction'] = None
        return 200, {'success': True, 'cycle_start': date_string(couple['cycle_start'])}


CALLS = {'/register': False, '/token': False, '/partner': True, '/update_location': True,
         '/check_for_questionnaire': True, '/questionnaire_result': True}


class Handler(BaseHTTPRequestHandler):
    study = None

    def do_POST(self):
        path = self.path[len('/pa'):] if self.path.startswith('/pa/') else self.path
        length = int(self.headers.get('Content-Length') or 0)
        try:
            body = json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            return self.answer(400, {'success': False, 'error': 'The body is not JSON.'})
        if path not in CALLS:
            return self.answer(404, {'success': False, 'error': 'No such call.'})
        with self.study.lock:
            user = None
            if CALLS[path]:
                auth = self.headers.get('Authorization', '')
                user = self.study.tokens.get(auth[len('Token '):]) if auth.startswith('Token ') else None
                if user is None:
                    return self.answer(401, {'detail': 'Invalid token.'})
            status, answer = getattr(self.study, path[1:])(user, body)
        self.answer(status, answer)

    def answer(self, status, answer):
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the study server.')
    parser.add_argument('--port', type=int, default=8443)
    parser.add_argument('--user', action='append', default=[], help='username:password')
    parser.add_argument('--couple', action='append', default=[],
                        help='first,second[,manipulation]')
    args = parser.parse_args()

    study = Study()
    for user in args.user:
        study.add_user(*user.split(':', 1))
    for couple in args.couple:
        names = couple.split(',')
        study.pair(names[0], names[1], names[2:] == ['manipulation'])

    here = os.path.dirname(os.path.abspath(__file__))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(here, 'server.crt'), os.path.join(here, 'server.key'))
    Handler.study = study
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('listening on https://127.0.0.1:%d/pa' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
